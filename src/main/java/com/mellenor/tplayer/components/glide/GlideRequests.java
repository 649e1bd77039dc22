/*
 * Request manager that hands out the app's GlideRequest builder types instead of Glide's base
 * RequestBuilder, so typed options can be chained without casts at call sites. as() creates each
 * builder. Every other entry point calls the RequestManager version and downcasts the result,
 * which works because RequestManager builds all of them through as(). Default options passed in
 * are turned into GlideOptions by setRequestOptions.
 */
package com.mellenor.tplayer.components.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {

  public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @SuppressWarnings("rawtypes")
  @Override
  @NonNull
  public <ResourceType> GlideRequest<ResourceType> as(
      @NonNull Class<ResourceType> resourceClass) {
    // Builders are created only here; each one keeps this manager and its context, so the requests
    // it starts follow this manager's lifecycle.
    return new GlideRequest<ResourceType>(glide, this, resourceClass, context);
  }

  @SuppressWarnings("rawtypes")
  @Override
  @NonNull
  @CheckResult
  public GlideRequest<Bitmap> asBitmap() {
    // RequestManager adds bitmap-decoding options on top of as(Bitmap.class); only the static type
    // is narrowed here.
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @SuppressWarnings("rawtypes")
  @Override
  @NonNull
  @CheckResult
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  @SuppressWarnings("rawtypes")
  @Override
  @NonNull
  @CheckResult
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @SuppressWarnings("rawtypes")
  @Override
  @NonNull
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
    // Every load overload starts from asDrawable, so the decoded resource is a Drawable whatever
    // the model type; the overloads differ only in which model type Glide resolves.
    return (GlideRequest<Drawable>) super.load(bitmap);
  }

  @SuppressWarnings("rawtypes")
  @Override
  @NonNull
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
    return (GlideRequest<Drawable>) super.load(drawable);
  }

  @SuppressWarnings("rawtypes")
  @Override
  @NonNull
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }

  @SuppressWarnings("rawtypes")
  @Override
  @NonNull
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  @SuppressWarnings("rawtypes")
  @Override
  @NonNull
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable File file) {
    return (GlideRequest<Drawable>) super.load(file);
  }

  @SuppressWarnings("rawtypes")
  @Override
  @NonNull
  @CheckResult
  public GlideRequest<Drawable> load(@RawRes @DrawableRes @Nullable Integer resourceId) {
    // The same Integer may name a raw or a drawable resource, as both annotations allow.
    return (GlideRequest<Drawable>) super.load(resourceId);
  }

  @SuppressWarnings({"rawtypes", "deprecation"})
  @Override
  @CheckResult
  @Deprecated
  public GlideRequest<Drawable> load(@Nullable URL url) {
    return (GlideRequest<Drawable>) super.load(url);
  }

  @SuppressWarnings("rawtypes")
  @Override
  @NonNull
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable byte[] model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @SuppressWarnings("rawtypes")
  @Override
  @NonNull
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable Object model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @SuppressWarnings("rawtypes")
  @Override
  @NonNull
  @CheckResult
  public GlideRequest<File> downloadOnly() {
    // Builds a File request with download-only options, so the source is fetched into the disk
    // cache and the cached file is returned without decoding.
    return (GlideRequest<File>) super.downloadOnly();
  }

  @SuppressWarnings("rawtypes")
  @Override
  @NonNull
  @CheckResult
  public GlideRequest<File> download(@Nullable Object model) {
    // Equivalent to downloadOnly() followed by load(model).
    return (GlideRequest<File>) super.download(model);
  }

  @SuppressWarnings("rawtypes")
  @Override
  @NonNull
  @CheckResult
  public GlideRequest<File> asFile() {
    // Unlike downloadOnly, this adds no download-only options.
    return (GlideRequest<File>) super.asFile();
  }

  @NonNull
  @Override
  public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
    // Merges the given options into the current defaults, whereas setDefaultRequestOptions
    // replaces them; both affect requests started after the call.
    return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
  }

  @NonNull
  @Override
  public synchronized GlideRequests setDefaultRequestOptions(
      @NonNull RequestOptions requestOptions) {
    return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
  }

  @Override
  @NonNull
  public GlideRequests addDefaultRequestListener(
      @Nullable RequestListener<Object> requestListener) {
    // The listener is added for every request this manager starts after the call, alongside any
    // listener set on a single request.
    return (GlideRequests) super.addDefaultRequestListener(requestListener);
  }

  @Override
  protected void setRequestOptions(@NonNull RequestOptions toSet) {
    // The stored defaults end up as a GlideOptions in both branches: a plain RequestOptions is
    // copied onto a fresh GlideOptions, so builders that expect the app's options type get one.
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }
}
