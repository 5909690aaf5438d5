/*
 * Style values for a carrier privacy line, plus the protocol clauses behind it. apply takes a
 * ProtocolLink's items and rebuilds the text as the prefix followed by every title in order.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Res;

import java.util.ArrayList;
import java.util.List;

/** The privacy line of the carrier (CM) page and its clauses (at most four). */
public class PrivacyStyle {
    public String text = "";
    public int textSize = 12;
    public int textColor = 0xff999999;
    public int clauseColor = 0xff333333;
    public int linkColor = 0xff3f8cff;
    private List<ProtocolLink.ProtocolItem> clauses = new ArrayList<>();

    public void apply(ProtocolLink link) {
        // Keeps a reference to the link's own list, not a copy.
        clauses = link.items;
        StringBuilder line = new StringBuilder(Res.getString(Res.string("m4399_login_privacy_prefix")));
        for (ProtocolLink.ProtocolItem item : clauses) {
            line.append(item.title());
        }
        text = line.toString();
    }

    /**
     * An index past the end returns an empty string, so callers can ask for a fixed number of
     * clauses; a negative index still throws.
     */
    public String clauseName(int index) {
        return index < clauses.size() ? clauses.get(index).title() : "";
    }

    public String clauseUrl(int index) {
        return index < clauses.size() ? clauses.get(index).url() : "";
    }

    public int clauseColor() {
        return clauseColor;
    }

    public int linkColor() {
        return linkColor;
    }
}
