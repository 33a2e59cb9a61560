/*
 * Resolves resource ids by name through reflection over the host app's generated R inner classes,
 * found under the application's package name. The first getInstance call loads each class it can
 * into static fields. getDrawableId and getMipmapId then read a static int field by that name and
 * return -1 when the class or field is missing, which is the value NotificationHelper tests for.
 */
package com.lanveria.android.push.utils;

import android.content.Context;

public class ResourceLookup {
	/**
	 * Created on the first getInstance call; the Context passed later is ignored.
	 */
	private static ResourceLookup instance;
	private Context appContext;

	/**
	 * Each class field stays null when the app has no such R inner class, and every lookup through
	 * it then returns -1.
	 */
	private static Class drawableClass;

	private static Class animClass;
	private static Class arrayClass;
	private static Class colorClass;

	private static Class idClass;
	private static Class layoutClass;

	private static Class mipmapClass;
	private static Class rawClass;
	private static Class styleClass;
	private static Class stringClass;


	/***
	 * 构造函数
	 */
	private ResourceLookup(Context context) {
		// The application context is kept, so the singleton holds no activity.
		this.appContext = context.getApplicationContext();
		try {
			// Found only when the generated R sits in a package named exactly like
			// getPackageName(); each kind is tried on its own, so one missing class leaves the
			// others usable.
			drawableClass = Class.forName(this.appContext.getPackageName() + ".R$drawable");
		} catch (ClassNotFoundException localClassNotFoundException1) {
			LogUtil.error("localClassNotFoundException1 = " + localClassNotFoundException1.toString());
		}
		try {
			layoutClass = Class.forName(this.appContext.getPackageName() + ".R$layout");
		} catch (ClassNotFoundException localClassNotFoundException2) {
			LogUtil.error("localClassNotFoundException2 = " + localClassNotFoundException2.toString());
		}
		try {
			idClass = Class.forName(this.appContext.getPackageName() + ".R$id");
		} catch (ClassNotFoundException localClassNotFoundException3) {
			LogUtil.error("localClassNotFoundException3 = " + localClassNotFoundException3.toString());
		}
		try {
			animClass = Class.forName(this.appContext.getPackageName() + ".R$anim");
		} catch (ClassNotFoundException localClassNotFoundException4) {
			LogUtil.error("localClassNotFoundException4 = " + localClassNotFoundException4.toString());
		}
		try {
			styleClass = Class.forName(this.appContext.getPackageName() + ".R$style");
		} catch (ClassNotFoundException localClassNotFoundException5) {
			LogUtil.error("localClassNotFoundException5 = " + localClassNotFoundException5.toString());
		}
		try {
			stringClass = Class.forName(this.appContext.getPackageName() + ".R$string");
		} catch (ClassNotFoundException localClassNotFoundException6) {
			LogUtil.error("localClassNotFoundException6 = " + localClassNotFoundException6.toString());
		}
		try {
			arrayClass = Class.forName(this.appContext.getPackageName() + ".R$array");
		} catch (ClassNotFoundException localClassNotFoundException7) {
			LogUtil.error("localClassNotFoundException7 = " + localClassNotFoundException7.toString());
		}
		try {
			rawClass = Class.forName(this.appContext.getPackageName() + ".R$raw");
		} catch (ClassNotFoundException localClassNotFoundException8) {
			LogUtil.error("localClassNotFoundException8 = " + localClassNotFoundException8.toString());
		}
		try {
			mipmapClass = Class.forName(this.appContext.getPackageName() + ".R$mipmap");
		} catch (ClassNotFoundException localClassNotFoundException9) {
			LogUtil.error("localClassNotFoundException9 = " + localClassNotFoundException9.toString());
		}
		try {
			colorClass = Class.forName(this.appContext.getPackageName() + ".R$color");
		} catch (ClassNotFoundException localClassNotFoundException10) {
			LogUtil.error("localClassNotFoundException10 = " + localClassNotFoundException10.toString());
		}

	}

	/***
	 * 根据资源id寻找
	 * 
	 * @param resClass
	 *            资源id类
	 * @param name
	 *            资源id的名字
	 * @return 资源id
	 */
	private int findResId(Class<?> resClass, String name) {
		if (resClass != null) {
			try {
				// R fields are static, so the argument to getInt is ignored; an unknown name
				// throws NoSuchFieldException, which the catch turns into -1.
				return resClass.getField(name).getInt(name);
			} catch (Exception e) {
				LogUtil.info("getRes(" + resClass.getName() + ", " + name + ")");
				LogUtil.info("Error getting resource. Make sure you have copied all resources (res/) "
						+ "from SDK to your project. ");
				LogUtil.info(e.getMessage());
			}
		} else {
			LogUtil.info("getRes(null," + name + ")");
			LogUtil.info("Class is null ,ResClass is not initialized.");
		}
		return -1;
	}

	/***
	 * 获取单例
	 */
	public static ResourceLookup getInstance(Context context) {
		// Lazy creation: the first caller's Context fixes all later lookups.
		if (instance == null) {
			instance = new ResourceLookup(context);
		}
		return instance;
	}

	/**
	 * 根据名字获取图片资源id
	 */
	public int getDrawableId(String name) {
		// -1 when the host app has no drawable of that name.
		return findResId(drawableClass, name);
	}

	/**
	 * 获取mipmap资源
	 */
	public int getMipmapId(String name) {
		return findResId(mipmapClass, name);
	}

}
