/*
 * Builds a tree of rights from an implication map and renders it as nested HTML checkbox tables
 * plus the JavaScript calls that link those checkboxes together. Each node splits its children
 * into leaves (rights with no implication entry) and nodes (rights with one), and both kinds sit
 * in TreeSets ordered by compareTo. addChild builds the tree recursively and returns an index from
 * right name to node. removeChild prunes the tree, and sortOutLeaves then reclassifies children
 * whose leaf status has changed. toHTML and getJSPart both walk the same tree, and getJSPart
 * called on a root whose right is null also emits the initial update calls.
 */
package mellevex.types.flag;

import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A root node is recognised by a null m_sRight, which getJSPart checks.
 */
class RightsTreeNode implements Comparable<RightsTreeNode> {
    public Set<RightsTreeNode> m_childNodes = new TreeSet<RightsTreeNode>();
    public Set<RightsTreeNode> m_childLeaves = new TreeSet<RightsTreeNode>();
    RightsTreeNode m_parent;
    boolean m_bisNegated = false;

    public final String m_sRight;

    RightsTreeNode(String sRight, RightsTreeNode parent) {
        m_sRight = sRight;
        m_parent = parent;
    }

    /**
     * The child is a leaf when the map has neither sRight nor "!"+sRight as a key. Otherwise it
     * becomes a node whose implied rights are added beneath it recursively. For example, with
     * {a:[b]}, addChild("a") makes node a holding leaf b and returns {a, b}. A right reached under
     * two parents maps to the node created last.
     */
    Map<String, RightsTreeNode> addChild(String sRight,
            Map<String, Set<String>> implications) {
        Map<String, RightsTreeNode> result = new HashMap<String, RightsTreeNode>();
        RightsTreeNode child = new RightsTreeNode(sRight, this);
        result.put(sRight, child);
        if (!implications.containsKey(sRight)
                && !implications.containsKey("!" + sRight)) {
            m_childLeaves.add(child);
        } else {
            m_childNodes.add(child);

            // Both the plain key and the "!" key may be present, and then the children from both
            // lists are added.
            if (implications.containsKey(sRight)) {
                for (String childRight : implications.get(sRight)) {
                    result.putAll(child.addChild(childRight, implications));
                }
            }
            if (implications.containsKey("!" + sRight)) {
                // Only the "!" key marks the child as negated, which getJSPart later writes back
                // as a "!" prefix.
                child.m_bisNegated = true;
                for (String childRight : implications.get("!" + sRight)) {
                    result.putAll(child.addChild(childRight, implications));
                }
            }
        }
        return result;
    }

    /**
     * This must not be called on the root, because the root's m_parent is null.
     */
    void remove(boolean withChildren) {
        m_parent.removeChild(this, withChildren);
    }

    void removeChild(RightsTreeNode child, boolean withChildren) {
        m_childLeaves.remove(child);
        m_childNodes.remove(child);
        // When children are kept, the removed node's leaves and nodes move up into this node and
        // keep their classification.
        if (!child.isLeaf() && !withChildren) {
            m_childLeaves.addAll(child.m_childLeaves);
            m_childNodes.addAll(child.m_childNodes);
        }
    }

    boolean isLeaf() {
        return m_childLeaves.size() == 0 && m_childNodes.size() == 0;
    }

    /**
     * Mismatched children are first collected in newLeaves and moved afterwards, so neither set is
     * changed while it is being iterated. The method then recurses only into the children that are
     * nodes after the moves.
     */
    void sortOutLeaves() {
        Set<RightsTreeNode> newLeaves = new HashSet<RightsTreeNode>();
        for (RightsTreeNode child : m_childLeaves) {
            if (!child.isLeaf()) {
                newLeaves.add(child);
            }
        }
        for (RightsTreeNode child : m_childNodes) {
            if (child.isLeaf()) {
                newLeaves.add(child);
            }
        }
        for (RightsTreeNode child : newLeaves) {
            if (child.isLeaf()) {
                m_childNodes.remove(child);
                m_childLeaves.add(child);
            } else {
                m_childNodes.add(child);
                m_childLeaves.remove(child);
            }
        }
        for (RightsTreeNode child : m_childNodes) {
            child.sortOutLeaves();
        }
    }

    /**
     * Ordering is by localized label rather than by right name, so a TreeSet keeps only one of two
     * children whose labels compare equal.
     */
    public int compareTo(RightsTreeNode o) {
      return LocalizedMessage.getSimpleMessage(IMTypeur.RIGHTS.getProperty(m_sRight))
        .compareTo(LocalizedMessage.getSimpleMessage(IMTypeur.RIGHTS.getProperty(o.m_sRight)));
    }

    /**
     * Leaves come first, four per row, and each node follows as a checkbox heading above a
     * bordered cell that holds its own recursive table. A box is CHECKED when sRight occurs
     * anywhere in vRights as a substring.
     */
    String toHTML(String formname, String vRights) {

        StringBuffer html = new StringBuffer();
        html.append("<table border=0 width=\"100%\">\n");
        int column = 0;

        // leaves first
        for (RightsTreeNode child : m_childLeaves) {
            if (column == 0) {
                html.append("<tr>\n");
            }
            html.append("<td>");

            String sRight = child.m_sRight;

            // The leading "!" of a negated right is dropped for the label, the value and the ID.
            if (sRight.startsWith("!")) {
                sRight = sRight.substring(1);
            }
            String note = Helper.htmlEncode(LocalizedMessage
                    .getSimpleMessage(IMTypeur.RIGHTS.getProperty(sRight)));
            String selected = (-1 == vRights.indexOf(sRight)) ? "" : " CHECKED";
            // An "_" is appended only when the right contains characters that toUpperCase changes.
            // For example, "a" becomes "ur_a_" while "A" becomes "ur_A".
            String ID = "ur_" + sRight
                    + ((sRight.equals(sRight.toUpperCase())) ? "" : "_");
            String small_js = "";
            // Leaves get an onclick handler only if they have implications of their own.
            if (IMTypeur.RIGHTSIMPLICATIONS.containsKey(sRight)) {
                small_js = " onclick=\"update('" + sRight + "')\"";
            }

            html.append("<INPUT type=\"checkbox\" name=\"" + formname
                    + "_r\" id=\"" + ID + "\" value=\"" + sRight + "\""
                    + small_js + selected + "> " + note + "\n");

            html.append("</td>\n");
            if (++column == 4) {
                column = 0;
                html.append("</tr>\n");
            }
        }
        // fill up the last row
        while (0 != column) {
            html.append("<td>&nbsp;");
            html.append("</td>\n");
            if (++column == 4) {
                column = 0;
                html.append("</tr>\n");
            }
        }


        html.append("</table><br>\n");
        html.append("<table border=0 width=\"100%\">\n");
        // nodes now
        for (RightsTreeNode child : m_childNodes) {

            html.append("<tr><td colspan=2>");
            String sRight = child.m_sRight;
            if (sRight.startsWith("!")) {
                sRight = sRight.substring(1);
            }
            String note = Helper.htmlEncode(LocalizedMessage
                    .getSimpleMessage(IMTypeur.RIGHTS.getProperty(sRight)));

            String selected = (-1 == vRights.indexOf(sRight)) ? "" : " CHECKED";
            String ID = "ur_" + sRight
                    + ((sRight.equals(sRight.toUpperCase())) ? "" : "_");
            // Every node gets an onclick, because nodes always have dependents.
            html
                    .append("<INPUT type=\"checkbox\" name=\""
                            + formname
                            + "_r\" onclick=\"update('" + sRight
                            + "')\" id=\"" + ID + "\" value=\"" + sRight + "\""
                            + selected + "> " + note + "\n");
            html.append("</td></tr>\n");
            html
                    .append("<tr><td>&nbsp;</td><td style=\"border-width: 1px 1px 1px 1px; border-color: #000; border-style: solid;\" width=100%><table></tr>\n");
            html.append(child.toHTML(formname, vRights));
            html.append("</td></tr>\n");
        }
        html.append("</table>\n");
        return html.toString();

    }

    Set<RightsTreeNode> getAllChildren() {
        Set<RightsTreeNode> allChildren = new HashSet<RightsTreeNode>();
        allChildren.addAll(m_childLeaves);
        allChildren.addAll(m_childNodes);
        return allChildren;
    }

    /**
     * For an inner non-root node, this emits addRightsDependencies listing its direct children in
     * HashSet order. Any right with an implications entry also gets addRightsImplications for the
     * implied rights that are not forced. The method then recurses into nodes first and leaves
     * second.
     */
    public String getJSPart() {
        StringBuffer JS = new StringBuffer("");
        if ((this.m_sRight != null) && (!isLeaf())) {
            StringBuffer children = new StringBuffer("new Array(");
            boolean first = true;
            for (RightsTreeNode i : getAllChildren()) {
                if (first) {
                    first = false;
                } else {
                    children.append(", ");
                }
                children.append("'" + i.m_sRight + "'");
            }
            children.append(")");

            JS
                    .append("addRightsDependencies('"
                            + ((m_bisNegated) ? "!" : "") + this.m_sRight
                            + "', " + children + ");\n");
        }
        if (IMTypeur.RIGHTSIMPLICATIONS.containsKey(this.m_sRight)) {
            Set<String> vrightsToAdd = IMTypeur.RIGHTSIMPLICATIONS
                    .get(this.m_sRight);

            Set<String> vRemainingRightsToAdd = new HashSet<String>();
            IMProperties rightsForcedState = IMTypeur.getRightsForcedState();
            for (String right : vrightsToAdd) {
                // The forced state is looked up by the last character of the right, so "!a" is
                // looked up as "a".
                String state = IMTypeur.getRightForcedState(rightsForcedState, "" + right.charAt(right.length() - 1)/*
                                                                         * strip
                                                                         * negation
                                                                         */);
                // An empty state means the right is not forced, so it stays in the implications
                // list.
                if ("".equals(state)) {
                    vRemainingRightsToAdd.add(right); // possible if not
                    // forced
                }
            }

            // If every implied right is forced, no addRightsImplications call is written.
            if (vRemainingRightsToAdd.size() > 0) {
                JS.append("addRightsImplications('" + this.m_sRight
                        + "', new Array(");
                boolean first = true;
                for (String right : vRemainingRightsToAdd) {
                    if (first) {
                        first = false;
                    } else {
                        JS.append(", ");
                    }
                    JS.append("'" + right + "'");
                }
                JS.append("));\n");
            }
        }
        for (RightsTreeNode i : m_childNodes) {
            JS.append(i.getJSPart());
        }
        for (RightsTreeNode i : m_childLeaves) {
            JS.append(i.getJSPart());
        }
        // These update calls come after all the registrations above, so they run once every
        // dependency and implication has been declared. Nodes are always updated, but leaves only
        // when they have implications.
        if (this.m_sRight == null) {
            for (RightsTreeNode i : m_childNodes) {
                JS.append("update('" + i.m_sRight + "', true);\n");
            }
            for (RightsTreeNode i : m_childLeaves) {
                if (IMTypeur.RIGHTSIMPLICATIONS.containsKey(i.m_sRight)) {

                    JS.append("update('" + i.m_sRight + "');\n");
                }
            }
        }
        return JS.toString();
    }
}
