/*
 * Compiles a tag's expression into a tree of Node objects by recursive descent, then tests things
 * against that tree. The constructor runs parseExpr, which chains the results of parsePrimary with
 * binary operators; parsePrimary handles parentheses and passes each term to term, which reads the
 * term's type and value into a leaf. pos is the cursor into text that all three share. matches
 * walks the tree with eval. A term that names another tag goes through matchTag, which compiles
 * that tag once into the nested map shared by every parser spawned from the same top-level one,
 * and counts depth to stop self-reference.
 */
package com.dranozo.sys;

import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * The expression of one tag compiled into a tree, telling whether a thing is held by the tag.
 * Operators are applied left to right (and: both, or: either, minus: the left but not the right);
 * parentheses group. General="" holds the things carrying the tag itself, Dir="" those of the tag
 * or of any tag below it, TagId / TagFullName those of the named tag (through that tag's own
 * expression). A tag with a blank expression counts as its type with an empty value.
 */
public class ExpressionParser {
    /**
     * Deeper nesting of tags referring to tags means a tag refers to itself.
     */
    private static final int MAX_DEPTH = 12;

    /**
     * Tag whose General and Dir terms this parser answers; referenced tags are answered by their
     * own parsers.
     */
    private final Tag owner;
    /**
     * Parsers of referenced tags, keyed by tag id. The public constructor creates one map and
     * hands it down to every nested parser, so each referenced tag is parsed at most once per
     * top-level parser and its matches calls.
     */
    private final Map<String, ExpressionParser> nested;
    private final String text;
    /**
     * Read position in text, advanced by parsePrimary and parseExpr. After the constructor it must
     * sit at the end of text, apart from whitespace.
     */
    private int pos = 0;
    private final Node root;

    /**
     * Throws when the tag's expression cannot be read; the message says why.
     */
    public ExpressionParser(Tag tag) throws Exception {
        this(tag, new HashMap<String, ExpressionParser>());
    }

    private ExpressionParser(Tag tag, Map<String, ExpressionParser> nested) throws Exception {
        this.owner = tag;
        this.nested = nested;
        String exp = tag.getExpression().trim();
        // A blank expression becomes e.g. Dir="" for a Dir tag, so every tag yields a readable
        // term.
        text = exp.isEmpty() ? tag.getTagType().name() + "=\"\"" : exp;
        root = parseExpr();
        // Leftover text, e.g. a stray ")" after a complete expression, means parsing stopped
        // early; rejecting it keeps a partly read expression from being used.
        if (!text.substring(pos).trim().isEmpty()) throw new Exception("cannot read: " + text.substring(pos));
    }

    /**
     * Whether the tag holds the thing (its tag list must be loaded). Throws when the tag refers to
     * itself.
     */
    public boolean matches(Thing thing) throws Exception {
        // Evaluation starts at depth 0; each hop through another tag's expression adds one.
        return eval(root, thing, 0);
    }

    private Node parseExpr() throws Exception {
        Node node = parsePrimary();
        // There is no precedence: each operator takes the tree built so far as its left side, so
        // "A or B and C" becomes (A or B) and C. Parentheses give the other grouping.
        while (true) {
            // region plus lookingAt makes the operator match begin exactly at pos rather than
            // anywhere later in the text; no match ends the chain and leaves pos for the caller.
            Matcher m = ExpressParser.Patterns.OPERATOR_PATTERN.matcher(text).region(pos, text.length());
            if (!m.lookingAt()) return node;
            pos = m.end();
            String word = m.group().trim().toLowerCase();
            Node op = new Node();
            // "or" and "+" give '|', "minus" and "-" give '-', and every other matched word gives
            // '&'.
            op.op = word.equals("or") || word.equals("+") ? '|' : word.equals("minus") || word.equals("-") ? '-' : '&';
            op.left = node;
            op.right = parsePrimary();
            node = op;
        }
    }

    private Node parsePrimary() throws Exception {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        // A parenthesised group is a full expression, read recursively; after optional whitespace
        // the closing bracket is required.
        if (text.startsWith("(", pos)) {
            pos++;
            Node node = parseExpr();
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
            if (!text.startsWith(")", pos)) throw new Exception("missing ) in " + text);
            pos++;
            return node;
        }
        Matcher m = ExpressParser.Patterns.TAG_PATTERN.matcher(text).region(pos, text.length());
        if (!m.lookingAt()) throw new Exception("a term is expected at: " + text.substring(pos));
        pos = m.end();
        return term(m.group());
    }

    private Node term(String term) throws Exception {
        Node n = new Node();
        // ExpressParser reads the term's type and value; the first and last pieces of splitValues
        // are the range ends. When the value has one piece both ends are that piece, e.g.
        // Prority="3" gives low 3 and high 3.
        n.type = ExpressParser.parseTagType(term, true);
        n.value = ExpressParser.parseValue(term);
        String[] values = ExpressParser.splitValues(n.value);
        String first = values[0].trim();
        String last = values[values.length - 1].trim();
        switch (n.type) {
            case Prority:
                n.low = Integer.parseInt(first);
                n.high = Integer.parseInt(last);
                break;
            case InTime:
            case StartTime:
            case EndTime:
            case FinishTime:
            case CreateTime:
            case ModifyTime:
                // An empty side leaves that end null, which inRange and the InTime case treat as
                // unbounded.
                n.from = first.isEmpty() ? null : ExpressParser.parse(first, true);
                n.to = last.isEmpty() ? null : ExpressParser.parse(last, false);
                break;
            case Cycle:
            case Alarm:
            case HasChild:
            case HasParent:
            case HasInTime:
            case HasRemark:
            case HasTag:
            case Goal:
                n.flag = ExpressParser.parseBoolean(n.value);
                break;
            // Multiterm is refused as a term type.
            case Multiterm:
                throw new Exception("not a term: " + term);
        }
        return n;
    }

    private boolean eval(Node n, Thing t, int depth) throws Exception {
        // Term nodes keep op at its default 0, so they pass through this switch and are answered
        // by type. '&', '|' and '-' short-circuit, so the right side is not evaluated when the
        // left side already decides.
        switch (n.op) {
            case '&':
                return eval(n.left, t, depth) && eval(n.right, t, depth);
            case '|':
                return eval(n.left, t, depth) || eval(n.right, t, depth);
            case '-':
                return eval(n.left, t, depth) && !eval(n.right, t, depth);
        }
        Tag tag;
        switch (n.type) {
            case General:
                return hasTag(t, owner.getTagId());
            case Dir:
                // Dir matches if the thing carries the owner itself, or if any direct child tag
                // holds it through that child's own expression. A child that is itself a Dir tag
                // reaches further down the tree.
                if (hasTag(t, owner.getTagId())) return true;
                for (Tag child : owner.getChilds()) {
                    if (matchTag(child, t, depth)) return true;
                }
                return false;
            case AllThings:
                return true;
            case Inbox:
                return t.getTagList().isEmpty();
            case OutTimeTodo:
                return t.getStatus() == Thing.ThingStatus.Todo && t.isOutTime();
            case Outline:
                return t.isOutline();
            case TagId:
                tag = TagSys.getTag(n.value);
                // An id unknown to TagSys still matches things that carry a tag with exactly that
                // id.
                return tag == null ? hasTag(t, n.value) : matchTag(tag, t, depth);
            case TagFullName:
                tag = TagSys.getTagByName(n.value);
                return tag != null && matchTag(tag, t, depth);
            case Prority:
                return t.getPriority() >= n.low && t.getPriority() <= n.high;
            case Title:
                return t.getTitle().toLowerCase().contains(n.value.toLowerCase());
            case Remark:
                return t.getRemark().toLowerCase().contains(n.value.toLowerCase());
            case InTime:
                // InTime is an overlap test, and a thing with one date uses it for both ends. E.g.
                // a thing from the 3rd to the 5th against the range 4th to 10th: its start (3rd)
                // is not after the 10th, and its end (5th) is not before the 4th, so it matches. A
                // thing with no dates never matches.
                Calendar start = t.getDtStart() != null ? t.getDtStart() : t.getDtEnd();
                Calendar end = t.getDtEnd() != null ? t.getDtEnd() : start;
                return start != null && (n.to == null || !start.after(n.to)) && (n.from == null || !end.before(n.from));
            case StartTime:
                return inRange(t.getDtStart(), n);
            case EndTime:
                return inRange(t.getDtEnd(), n);
            case FinishTime:
                return inRange(t.getDtFinish(), n);
            case CreateTime:
                return inRange(t.getCreateTime(), n);
            case ModifyTime:
                return inRange(t.getLastModify(), n);
            case Cycle:
                // Flag terms compare a yes/no property with the value read by parseBoolean, so a
                // false value selects the things that lack the property.
                return (t.getRecurType() != Thing.ThingRecurType.NoRecur) == n.flag;
            case Alarm:
                return t.hasAlarm() == n.flag;
            case HasChild:
                return (ThingSys.getChildCount(t.getThingId(), t.getRecurId(), Thing.ThingStatus.All) > 0) == n.flag;
            case HasParent:
                return !t.getParentId().isEmpty() == n.flag;
            case HasInTime:
                return (t.getDtStart() != null || t.getDtEnd() != null) == n.flag;
            case HasRemark:
                return t.hasRemark() == n.flag;
            case HasTag:
                return !t.getTagList().isEmpty() == n.flag;
            case Goal:
                return t.isOutline() == n.flag;
        }
        throw new Exception("not a term type: " + n.type);
    }

    private boolean matchTag(Tag tag, Thing t, int depth) throws Exception {
        // The depth is checked before compiling, so a chain such as A→B→A fails after 12 hops
        // instead of recursing without end; the exception passes out through matches.
        if (depth >= MAX_DEPTH) throw new Exception("the expression refers to itself");
        ExpressionParser parser = nested.get(tag.getTagId());
        if (parser == null) {
            // The new parser gets the same map. Its constructor may throw on an unreadable
            // expression, and then nothing is cached.
            parser = new ExpressionParser(tag, nested);
            nested.put(tag.getTagId(), parser);
        }
        // Evaluation runs on the other parser's root with that parser's owner, so General and Dir
        // inside it refer to the referenced tag.
        return parser.eval(parser.root, t, depth + 1);
    }

    private static boolean hasTag(Thing t, String tagId) {
        for (Tag tag : t.getTagList()) {
            if (tag.getTagId().equals(tagId)) return true;
        }
        return false;
    }

    private static boolean inRange(Calendar c, Node n) {
        // Both ends are inclusive, and a missing date never matches.
        return c != null && (n.from == null || !c.before(n.from)) && (n.to == null || !c.after(n.to));
    }

    /**
     * An operator (op '&', '|' or '-' with both sides) or a term (op 0, the value read by type).
     */
    private static class Node {
        char op;
        Node left;
        Node right;
        Tag.TagType type;
        String value;
        int low;
        int high;
        Calendar from;
        Calendar to;
        boolean flag;
    }
}
