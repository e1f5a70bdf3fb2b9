/*
 * Resolves app resources and views from string names at run time. Each method asks
 * Resources.getIdentifier for the name under one fixed resource type ("drawable", "id", "layout",
 * "anim", "style" or "string") in the calling context's own package. It then returns the numeric
 * id, or passes it to a findViewById or getString call.
 */
package com.kwai.opensdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;

public final class ResourceUtil {

  public static int getDrawableId(Context context, String name) {
    return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
  }

  /**
   * The id is looked up in the activity's own package, and getIdentifier returns 0 for a name that
   * matches no id resource.
   */
  public static View findViewByName(Activity activity, String name) {
    int id = activity.getResources()
        .getIdentifier(name, "id", activity.getPackageName());
    return activity.findViewById(id);
  }

  /**
   * The name is resolved against the context's package, but the search covers only the subtree
   * under root.
   */
  public static View findChildViewByName(Context context, View root,String name) {
    int id = context.getResources()
        .getIdentifier(name, "id", context.getPackageName());
    return root.findViewById(id);
  }

  public static View findWindowViewByName(Context context, Window window, String name) {
    int id = context.getResources()
        .getIdentifier(name, "id", context.getPackageName());
    return window.findViewById(id);
  }

  public static int getLayoutId(Context context,String name){
    return context.getResources()
            .getIdentifier(name,"layout",context.getPackageName());
  }
  public  static int getAnimId(Context context,String name){
    return context.getResources().getIdentifier(name,"anim",context.getPackageName());
  }

  public static int getStyleId(Context context,String name){
    return context.getResources().getIdentifier(name,"style",context.getPackageName());
  }

  public static int getIdId(Context context,String name){
    return context.getResources().getIdentifier(name,"id",context.getPackageName());
  }

  /**
   * An unknown name gives resId 0, and getString rejects that with Resources.NotFoundException
   * instead of returning null.
   */
  public static String getStringByName(Context context,String name){
    int resId = context.getResources().getIdentifier(name,"string",context.getPackageName());
    return context.getResources().getString(resId);
  }
}
