/*
 * Describes where a layout resource lives, either in the app's assets or on the file system, and
 * opens it as a stream. resolve builds child locations by joining a relative path onto the
 * parent's path. openStream reports open failures to Crashlytics and the Logger instead of
 * throwing, and returns null in that case, so callers must check for null.
 */
package net.vallara.ads.common.layout;

import android.content.Context;

import com.crashlytics.android.core.CrashlyticsCore;

import net.vallara.ads.common.utils.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceLocation {
	public enum SourceType {
		FILE,
		ASSET
	}

	SourceType type;
	String path;

	public ResourceLocation(SourceType type, String path) {
		this.type = type;
		this.path = path;
	}

	/**
	 * A null base gives pathB alone: resolving "img.png" against a null path gives "img.png", and
	 * against "layouts" it gives "layouts/img.png".
	 */
	private static String joinPath(String pathA, String pathB) {
		return pathA != null ? pathA + "/" + pathB : pathB;
	}

	static ResourceLocation resolve(ResourceLocation location, String path) {
		return new ResourceLocation(location.type, joinPath(location.path, path));
	}

	final InputStream openStream(Context context) {
		InputStream stream = null;
		switch (type) {
			case ASSET:
				try {
					stream = context.getAssets().open(path);
				} catch (IOException ex) {
					try {
						CrashlyticsCore.getInstance().logException(ex);
					} catch (Throwable ignored) {
					}

					if (Logger.isEnabled()) {
						Logger.log(ResourceLocation.this.getClass().getName(), ex.toString());
					}
				}
				break;
			case FILE:
				try {
					stream = new FileInputStream(path);
				} catch (FileNotFoundException ex) {
					try {
						CrashlyticsCore.getInstance().logException(ex);
					} catch (Throwable ignored) {
					}

					if (Logger.isEnabled()) {
						Logger.log(ResourceLocation.this.getClass().getName(), ex.toString());
					}
				}
				break;
		}

		return stream;
	}

}
