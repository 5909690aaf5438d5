/*
 * Walks an XML resource tag by tag and hands each tag that carries an id attribute to every
 * DrawableResolver that accepts that id. parseXml is the public entry; parse and I/O errors are
 * printed and stop the walk, keeping whatever the resolvers have already done.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.Res;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class XmlIdWalker {

    /**
     * Finds the first attribute whose name is exactly id, whatever its namespace, and returns its
     * resource value; 0 means there is no id attribute or no resource value.
     */
    static int getIdAttribute(XmlResourceParser parser) {
        int num = parser.getAttributeCount();
        for (int i = 0; i < num; i++) {
            if (parser.getAttributeName(i).equals("id")) {
                return parser.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    private void walkXml(int rid, DrawableResolver... resolvers) throws XmlPullParserException,
            IOException {
        try (XmlResourceParser parser = Res.resource().getXml(rid)) {
            while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlResourceParser.START_TAG:
                        int resid = getIdAttribute(parser);
                        if (resid != 0) {
                            // Resolvers are tried in argument order, and several may resolve the
                            // same tag; each gets the parser positioned at that start tag.
                            for (DrawableResolver resolver : resolvers) {
                                if (resolver.accepts(resid)) {
                                    resolver.resolve(parser);
                                }
                            }
                        }
                        break;
                }
                parser.next();
            }
        }
    }

    public void parseXml(int rid, DrawableResolver... resolvers) {
        try {
            walkXml(rid, resolvers);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
