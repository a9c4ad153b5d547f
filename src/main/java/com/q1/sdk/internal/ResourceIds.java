/*
 * Turns a resource name into its integer id at runtime through Resources.getIdentifier, looking in
 * the SDK context's package. Each public method fixes one resource type.
 */
package com.q1.sdk.internal;

public final class ResourceIds {

    /**
     * 根据id的命名获取id值
     */
    public static int idOf(String name) {
        return getResourceId(name, "id");
    }
    
    /**
     * 根据style的命名获取style的值
     */
    public static int styleOf(String name){
    	return getResourceId(name, "style");
    }

    /**
     * 根据string的命名获取string的值
     */
    public static int stringOf(String name) {
        return getResourceId(name, "string");
    }

    /**
     * 根据layout的命名获取layout的值
     */
    public static int layoutOf(String name) {
        return getResourceId(name, "layout");
    }

    /**
     * 根据drawable的命名获取drawable的值
     */
    public static int drawableOf(String name) {
        return getResourceId(name, "drawable");
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so callers get 0 and
     * no exception.
     */
    private static int getResourceId(String aName, String aType) {

        return SdkInternal.getInstance().getContext().getResources().getIdentifier(
                aName, aType, SdkInternal.getInstance().getContext().getPackageName());
    }

}
