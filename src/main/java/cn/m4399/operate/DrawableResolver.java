package cn.m4399.operate;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.Res;

/**
 * Picks the tags of a layout or selector XML it is interested in (by view id) and reads them.
 */
public abstract class DrawableResolver {
    /**
     * Subclasses say which resource ids they read.
     */
    public abstract boolean accepts(int resId);

    public abstract void resolve(XmlResourceParser parser);

    /**
     * The name of the drawable resource, or def when the id names none.
     */
    public static String resolve(int resId, String def) {
        try {
            // An id of 0 goes straight to def; an unknown id throws NotFoundException, which also
            // yields def.
            return resId == 0 ? def : Res.resource().getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            return def;
        }
    }
}
