package mellevex.types.flag;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * The rights of a user or group (VR ur): one letter per right. The rights, their labels, the rights each one
 * implies and the rights this installation forces on or off are set in CONF/rights.cfg. The editor is a tree of
 * checkboxes (RightsTreeNode) with implied rights nested under the rights that imply them; forced rights are
 * shown fixed.
 */
public class IMTypeur extends IMTypeFlag
{
  /**
   * Read once when the class loads, so RIGHTS and RIGHTSIMPLICATIONS keep that state. The forced
   * states are read afresh on every call.
   */
  private static final String CONFIG = IMEnvBase.getEnv("CONF") + "/rights.cfg";

  /** right letter -&gt; message key of its label */
  public static final IMProperties RIGHTS = new IMProperties();
  /** right (or "!right": while it is not held) -&gt; the rights it implies */
  public static final Map<String, Set<String>> RIGHTSIMPLICATIONS = new HashMap<String, Set<String>>();

  static {
    // Keys: right.<letter>=label key; implies.<right or !right>=letters; forced.<letter>=on or
    // off.
    Properties config = IMEnv.getConfigProperties(CONFIG);
    for (String key : config.stringPropertyNames()) {
      String value = config.getProperty(key).trim();
      if (key.startsWith("right.")) {
        RIGHTS.setProperty(key.substring(6), value);
      }
      else if (key.startsWith("implies.")) {
        Set<String> implied = new LinkedHashSet<String>();
        for (int i = 0; i < value.length(); i++) {
          char c = value.charAt(i);
          // A "!" binds to the next character: "A!B C" gives A, !B and C. Whitespace is skipped,
          // and a trailing "!" is kept as a right.
          if (c == '!' && i + 1 < value.length()) {
            implied.add("!" + value.charAt(i + 1));
            i++;
          }
          else if (!Character.isWhitespace(c)) {
            implied.add(String.valueOf(c));
          }
        }
        // The key keeps its "!", so "implies.!X" is looked up as "!X".
        RIGHTSIMPLICATIONS.put(key.substring(8), implied);
      }
    }
  }

  /** The rights this installation forces: letter -&gt; "on" or "off". */
  public static IMProperties getRightsForcedState()
  {
    IMProperties forced = new IMProperties();
    Properties config = IMEnv.getConfigProperties(CONFIG);
    for (String key : config.stringPropertyNames()) {
      if (key.startsWith("forced.")) forced.setProperty(key.substring(7), config.getProperty(key).trim());
    }
    return forced;
  }

  /** "on" or "off" if the right is forced, else "". */
  public static String getRightForcedState(IMProperties forcedState, String right)
  {
    String state = forcedState.getProperty(right, "");
    // Any other setting, such as "yes", counts as not forced.
    return "on".equals(state) || "off".equals(state) ? state : "";
  }

  /** The rights as they apply here: the forced-on rights added, the forced-off rights taken out. */
  public static String applyForcedRights(String rights)
  {
    return applyForcedRights(getRightsForcedState(), rights);
  }

  static String applyForcedRights(IMProperties forcedState, String rights)
  {
    StringBuilder sb = new StringBuilder();
    if (rights != null) {
      for (int i = 0; i < rights.length(); i++) {
        // Forced-off letters drop out; the rest keep their order.
        if (!"off".equals(getRightForcedState(forcedState, rights.substring(i, i + 1)))) sb.append(rights.charAt(i));
      }
    }
    // Missing forced-on letters are appended in sorted order: "BA" with A off and C on gives "BC".
    for (String right : new TreeSet<String>(forcedState.stringPropertyNames())) {
      if ("on".equals(getRightForcedState(forcedState, right)) && sb.indexOf(right) < 0) sb.append(right);
    }
    return sb.toString();
  }

  /** All rights. */
  public static String fullRight()
  {
    StringBuilder sb = new StringBuilder();
    // The sorted letters of every right that has a label.
    for (String right : new TreeSet<String>(RIGHTS.stringPropertyNames())) sb.append(right);
    return sb.toString();
  }

  public String[] enumValues()
  {
    String all = fullRight();
    String[] values = new String[all.length()];
    for (int i = 0; i < values.length; i++) values[i] = all.substring(i, i + 1);
    return values;
  }

  /** The tree of the editor: every right, the rights implied by another only nested under it. */
  static RightsTreeNode rightsTree()
  {
    RightsTreeNode root = new RightsTreeNode(null, null);
    Map<String, RightsTreeNode> top = new HashMap<String, RightsTreeNode>();
    Set<String> nested = new HashSet<String>();
    for (String right : RIGHTS.stringPropertyNames()) {
      // addChild returns every node it created, keyed by right. The right's own node is its
      // top-level entry; the rest are copies nested under it at any depth.
      Map<String, RightsTreeNode> added = root.addChild(right, RIGHTSIMPLICATIONS);
      top.put(right, added.remove(right));
      nested.addAll(added.keySet());
    }
    // a right shown nested under another leaves the top level, its own implications go with the nested copy
    for (String right : nested) {
      // A nested "!X" never matches a top-level key, so it does not remove X.
      if (top.containsKey(right)) top.get(right).remove(true);
    }
    // Removals can leave nodes childless, so each level is regrouped into leaves and nodes.
    root.sortOutLeaves();
    return root;
  }

  /** The checkbox tree of the rights; the form posts the checked ones as qe_&lt;colid&gt;_r. */
  public String inputField(String colid, String value, Properties properties, IMBaseFieldManager fields, boolean multiline,
      IMSession session)
  {
    String stored = value == null ? "" : value;
    String formname = "qe_" + colid;
    RightsTreeNode tree = rightsTree();
    StringBuilder sb = new StringBuilder();
    // The stored value is sent hidden. It tells a posted editor from none and lets forced rights
    // keep their stored state.
    sb.append("<INPUT type=hidden name=\"").append(formname).append("\" value=\"").append(Helper.htmlEncode(stored)).append("\">\n");
    // The boxes show the value with forced rights applied, not the stored one.
    sb.append(tree.toHTML(formname, applyForcedRights(stored)));
    sb.append("<script language=javascript>\n").append(tree.getJSPart());
    IMProperties forced = getRightsForcedState();
    for (String right : new TreeSet<String>(forced.stringPropertyNames())) {
      String state = getRightForcedState(forced, right);
      // This is emitted after the tree's script, so forced boxes are fixed last.
      if (state.length() > 0) sb.append("forceRight('").append(right).append("', ").append("on".equals(state)).append(");\n");
    }
    return sb.append("</script>\n").toString();
  }

  /**
   * The checked rights; a forced right, whose box is fixed, keeps what the stored value had. Null if the editor
   * was not posted.
   */
  public String convertNewValue(HttpServletRequest request, String colid)
  {
    String stored = request.getParameter("qe_" + colid);
    // No hidden field means the editor was not on the form.
    if (stored == null) return null;
    Set<String> checked = new HashSet<String>();
    // Unchecked boxes are not posted; with none checked this is null and only forced rights can
    // remain.
    String[] values = request.getParameterValues("qe_" + colid + "_r");
    if (values != null) {
      for (String v : values) checked.add(v);
    }
    IMProperties forced = getRightsForcedState();
    StringBuilder sb = new StringBuilder();
    // Only rights with a label survive, in sorted order; an unknown posted letter is dropped.
    for (String right : enumValues()) {
      boolean isForced = getRightForcedState(forced, right).length() > 0;
      // A forced right's box cannot change, so its stored state stands, not its forced one.
      if (isForced ? stored.contains(right) : checked.contains(right)) sb.append(right);
    }
    return sb.toString();
  }
}
