// Stand-in for the Aliyun player SDK's AliPlayer interface (see AliPlayerFactory); not the vendor's code.
package com.aliyun.player;

public interface AliPlayer extends IPlayer {
}
