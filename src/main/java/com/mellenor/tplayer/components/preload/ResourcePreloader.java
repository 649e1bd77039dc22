/*
 * Preloads the media for each program on its own thread and posts each result to the application
 * handler, followed by a single completion message. run starts one preLoadResource call per
 * program. Each branch reports and calls incrJobDone once per program, either straight away or
 * from an HTTP or Glide callback. The shared workDone counter is what isBusy and the completion
 * check compare against the list size. Because callbacks can finish after run returns, completion
 * is marked by the counter reaching the size, not by the loop ending.
 */
package com.mellenor.tplayer.components.preload;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Message;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.danikula.videocache.HttpProxyCacheServer;
import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.components.Constants;
import com.mellenor.tplayer.components.model.Program;
import com.mellenor.tplayer.utils.HttpUtil;
import com.mellenor.tplayer.utils.LogUtil;

import java.util.List;

import okhttp3.Call;

/**
 * description: 资源预加载线程
 * Message codes: 1501 = resource loaded, 1502 = resource failed, 1503 = all resources processed.
 */
public class ResourcePreloader extends Thread {
	private static final String TAG = "ResourcePreloader";

	private List<Program> list;
	private Context context;
	/**
	 * Counts the programs whose outcome has been reported. It is volatile so isBusy can read
	 * values written by callback threads.
	 */
	private volatile int workDone = 0;

	public ResourcePreloader(Context context, List<Program> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public void run() {
		// A null list ends the thread with no messages. An empty list also never sends the
		// completion message, because incrJobDone is never called.
		if (this.list != null) {
			LogUtil.info(TAG, "Preload total program =" + list.size());
		} else {
			return;
		}
		// This loop only starts the loads, so asynchronous ones may still be pending when run
		// returns.
		for (Program p : list) {
			LogUtil.info(TAG, "Preloading {}/{} program =" + p.toString(), workDone, list.size());
			preLoadResource(p);
		}
	}

	public boolean isBusy(){
		// For example, with three programs and two reported, this is true.
		boolean isBusy = workDone != list.size();
		LogUtil.info(TAG, "Preload isBusy={} Processing={}/{}", isBusy, workDone, list.size());
		return isBusy;
	}

	/**
	 * Synchronized because it is called from this thread and from the HTTP and Glide callbacks.
	 * Holding one lock over the increment and the check means exactly one caller sees workDone
	 * equal to the size.
	 */
	public synchronized void incrJobDone() {
		workDone ++;
		if (workDone == list.size()) {
			Message message = Message.obtain();
			message.what = 1503;
			MellenorApplication.getHandler().sendMessage(message);
			LogUtil.info(TAG, "Preload {}/{} MSG_RESOURCE_LOAD_COMPLETE", workDone, list.size());
		} else {
			LogUtil.info(TAG, "Preload incrJobDone Processing={}/{}", workDone, list.size());
		}
	}

	private void preLoadResource(final Program program) {
		// The program URL is relative and is appended to a fixed base.
		final String url = "http://cdn.media.example/" + program.getUrl();
		//视频
		if (program.getType() == 1) {
			final HttpProxyCacheServer proxy = MellenorApplication.getProxy();
			// 避免重复预加载
			if (proxy.isCached(url)) {
				LogUtil.info(TAG, "Video=" + url + " cached ");
				Message message = Message.obtain();
				message.what = 1501;
				message.obj = program;
				MellenorApplication.getHandler().sendMessage(message);
				incrJobDone();
			} else {
				// When this flag is set, an uncached video is reported as loaded at once and
				// nothing is fetched here.
				if(Constants.ALLOW_PLAY_WITH_BUFFING) {
					Message message = Message.obtain();
					message.what = 1501;
					message.obj = program;
					MellenorApplication.getHandler().sendMessage(message);
					incrJobDone();
				} else {
					// Fetching through the proxy URL lets the proxy cache server store the stream.
					// The callback's object is read as a Boolean success flag.
					HttpUtil.openStreamAsync(proxy.getProxyUrl(url), new HttpUtil.onResponse() {
						@Override
						public void handleResponse(Call call, Object object) {
							if ((Boolean) object) {
								LogUtil.info(TAG, "Preload video=" + url + " success cached:" + proxy.isCached(url));
								Message message = Message.obtain();
								message.what = 1501;
								message.obj = program;
								MellenorApplication.getHandler().sendMessage(message);
							} else {
								LogUtil.info(TAG, "Preload video=" + url + " fail cached:" + proxy.isCached(url));
								Message message = Message.obtain();
								message.what = 1502;
								message.obj = program;
								MellenorApplication.getHandler().sendMessage(message);
							}
							// The outcome is counted whether the fetch succeeded or failed.
							incrJobDone();
						}
					}, null);
				}
			}
		} else if (program.getType() == 2 || program.getType() == 4) {
			// Decodes the image at screen size without transformation into Glide's caches. Each
			// listener callback reports and counts the program once.
			Glide.with(context)
					.load(url)
					.override(Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT)
					.dontTransform()
					.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
					.listener(new RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							LogUtil.error(TAG, e, "Preload image=" + url + " fail");
							Message message = Message.obtain();
							message.what = 1502;
							message.obj = program;
							MellenorApplication.getHandler().sendMessage(message);
							incrJobDone();
							// Returning false leaves Glide's own failure handling in place.
							return false;
						}

						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							LogUtil.info(TAG, "Preload image=" + url + " success");
							Message message = Message.obtain();
							message.what = 1501;
							message.obj = program;
							MellenorApplication.getHandler().sendMessage(message);
							incrJobDone();
							return false;
						}
					})
					.preload();
		} else {
			// Other types need nothing fetched but are still reported and counted, so the
			// completion message can be reached.
			LogUtil.info(TAG, "type not need preload =" + program.toString());
			Message message = Message.obtain();
			message.what = 1501;
			message.obj = program;
			MellenorApplication.getHandler().sendMessage(message);
			incrJobDone();
		}
	}
}
