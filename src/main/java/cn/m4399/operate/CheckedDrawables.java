/*
 * Reads an XML resource of checked-state entries and records one drawable for the unchecked state
 * and one for the checked state. load walks every parser event. On each start tag, the
 * state_checked attribute decides which field to fill, and the drawable attribute is resolved
 * through DrawableResolver with the matching default. Any failure resets both fields to the
 * defaults.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.Res;

/*package*/
class CheckedDrawables {
    String uncheckedDrawable;
    String checkedDrawable;

    void load(int resId, String defaultUnchecked, String defaultChecked) {
        try (XmlResourceParser parser = Res.resource().getXml(resId)) {
            while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG) {
                    String state = readStateChecked(parser);
                    // A tag without state_checked yields an empty string and is skipped. When
                    // several tags share a state, the last one wins. If no tag matches a state,
                    // that field keeps its previous value rather than the default.
                    if ("false".equals(state)) {
                        uncheckedDrawable = readDrawable(parser, defaultUnchecked);
                    } else if ("true".equals(state)) {
                        checkedDrawable = readDrawable(parser, defaultChecked);
                    }
                }
                parser.next();
            }
        } catch (Throwable e) {
            e.printStackTrace();

            // Both fields fall back together, even one that was already read before the failure.
            uncheckedDrawable = defaultUnchecked;
            checkedDrawable = defaultChecked;
        }
    }

    private String readStateChecked(XmlResourceParser parser) {
        for (int i = 0, count = parser.getAttributeCount(); i < count; i++) {
            if ("state_checked".equals(parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }
        return "";
    }

    private String readDrawable(XmlResourceParser parser, String default_) {
        for (int i = 0, count = parser.getAttributeCount(); i < count; i++) {
            if ("drawable".equals(parser.getAttributeName(i))) {
                // An attribute that is not a resource reference gives 0 here, which the resolver
                // receives together with the default.
                return DrawableResolver.resolve(
                        parser.getAttributeResourceValue(i, 0),
                        default_);
            }
        }
        return default_;
    }
}
