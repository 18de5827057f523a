/*
 * Turns an expression string into a tree of lambdas that can be evaluated repeatedly. A
 * recursive-descent parser has one method per precedence level, from loosest to tightest: or, and,
 * eq, rel, add, mul, unary and primary. These methods share the cursor pos as they move through
 * src. Each level calls the next tighter one for its operands and wraps them in closures. Names
 * are resolved once, while compiling: first the constants, then the Scope. Function calls are
 * checked for argument count in call, so evaluation only calls eval on nested nodes.
 */
package dev.galnefen.client.packs.cem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * CEM expression language — the operators, literals, {@code pi}, {@code true}/{@code false}, scope
 * variables and the functions listed below. Compiled once to a {@link Node} evaluation tree, so
 * evaluating it involves no parsing. Errors are rejected at compile time, with the offending fragment
 * in the message.
 *
 * <p>Function names: {@code sin cos tan asin acos atan atan2}, {@code torad todeg},
 * {@code abs floor ceil round frac}, {@code exp log sqrt signum}, {@code pow fmod},
 * {@code lerp clamp between equals in}, {@code wrapdeg wraprad}, {@code min max if ifb},
 * {@code random print printb}.
 */
public final class CemExpr {

    /** A compiled expression node. */
    @FunctionalInterface
    public interface Node {
        /**
         * Comparison, logical and predicate nodes return 1 for true and 0 for false, and treat any
         * nonzero operand as true.
         */
        float eval();
    }

    /** Thrown during {@link #compile} on any syntax or semantic error. */
    public static final class ParseException extends RuntimeException {
        public ParseException(String message) {
            super(message);
        }
    }

    /** Resolves a variable reference to a node, or null if unknown. */
    @FunctionalInterface
    public interface Scope {
        /**
         * The returned node is placed directly in the tree, so its eval runs on every evaluation
         * of the expression; returning null makes compile throw "unknown variable".
         */
        Node resolve(String name);
    }

    private final String src;
    private final Scope scope;
    /**
     * Cursor into src, moved forward by every lexing helper and never moved back, so each parser
     * instance handles one compile only.
     */
    private int pos;

    private CemExpr(String src, Scope scope) {
        this.src = src;
        this.scope = scope;
    }

    /**
     * Compile {@code src} against {@code scope}.
     *
     * @throws ParseException on any syntax/semantic error
     */
    public static Node compile(String src, Scope scope) {
        CemExpr p = new CemExpr(src, scope);
        Node root = p.or();
        // Trailing whitespace is skipped before the leftover check; for "1 2" the parser reads 1
        // and stops, leaving "2", which is reported here.
        p.ws();
        if (p.pos < p.src.length()) {
            throw new ParseException("unexpected '" + p.src.substring(p.pos) + "' in: " + src);
        }
        return fold(root);
    }

    // ----- grammar (precedence climbing) -----------------------------------------------------------

    private Node or() {
        Node l = and();
        while (eat("||")) {
            Node r = and();
            Node left = l;
            // Java's && short-circuits here, so r is evaluated only when left is 0. The loop
            // builds a left-associative chain, a||b||c becoming (a||b)||c, and the copy into left
            // is needed because lambdas capture only effectively final variables.
            l = () -> (left.eval() == 0f && r.eval() == 0f) ? 0f : 1f;
        }
        return l;
    }

    private Node and() {
        Node l = eq();
        while (eat("&&")) {
            Node r = eq();
            Node left = l;
            // r is evaluated only when left is nonzero.
            l = () -> (left.eval() != 0f && r.eval() != 0f) ? 1f : 0f;
        }
        return l;
    }

    private Node eq() {
        Node l = rel();
        for (;;) {
            if (eat("==")) {
                Node r = rel();
                Node left = l;
                // Exact float comparison; equals(a, b, eps) is the tolerant form.
                l = () -> left.eval() == r.eval() ? 1f : 0f;
            } else if (eat("!=")) {
                Node r = rel();
                Node left = l;
                l = () -> left.eval() != r.eval() ? 1f : 0f;
            } else return l;
        }
    }

    private Node rel() {
        // Comparisons chain left to right on 0/1 results: 1<2<0 is (1<2)<0, that is 1<0, giving 0.
        Node l = add();
        for (;;) {
            if (eat("<=")) {
                Node r = add();
                Node left = l;
                l = () -> left.eval() <= r.eval() ? 1f : 0f;
            } else if (eat(">=")) {
                Node r = add();
                Node left = l;
                l = () -> left.eval() >= r.eval() ? 1f : 0f;
            } else if (eat("<")) {
                Node r = add();
                Node left = l;
                l = () -> left.eval() < r.eval() ? 1f : 0f;
            } else if (eat(">")) {
                Node r = add();
                Node left = l;
                l = () -> left.eval() > r.eval() ? 1f : 0f;
            } else return l;
        }
    }

    private Node add() {
        Node l = mul();
        for (;;) {
            if (eat("+")) {
                Node r = mul();
                Node left = l;
                l = () -> left.eval() + r.eval();
            } else if (peekMinusBinary()) {
                // Whitespace was already skipped by peekMinusBinary, so pos points at the '-'.
                pos++; // consume '-'
                Node r = mul();
                Node left = l;
                l = () -> left.eval() - r.eval();
            } else return l;
        }
    }

    private Node mul() {
        Node l = unary();
        for (;;) {
            if (eat("*")) {
                Node r = unary();
                Node left = l;
                l = () -> left.eval() * r.eval();
            } else if (eat("/")) {
                Node r = unary();
                Node left = l;
                l = () -> {
                    float d = r.eval();
                    // The divisor is evaluated first, and the left operand only when the divisor
                    // is nonzero.
                    return d == 0f ? 0f : left.eval() / d; // /0 yields 0
                };
            } else if (eat("%")) {
                Node r = unary();
                Node left = l;
                l = () -> {
                    float d = r.eval();
                    // Java % takes the sign of the dividend, so -7 % 3 gives -1; fmod keeps the
                    // result nonnegative.
                    return d == 0f ? 0f : left.eval() % d; // %0 yields 0
                };
            } else return l;
        }
    }

    private Node unary() {
        // Unary binds tighter than '*', so -a*b is (-a)*b, and "--x" is x.
        if (eat("-")) {
            Node e = unary();
            return () -> -e.eval();
        }
        if (eat("+")) {
            return unary();
        }
        // eat refuses '!' when it is followed by '=', so a leading "!=" falls through to primary
        // and is rejected there.
        if (eat("!")) {
            Node e = unary();
            return () -> e.eval() == 0f ? 1f : 0f;
        }
        return primary();
    }

    private Node primary() {
        ws();
        if (pos >= src.length()) throw new ParseException("unexpected end of: " + src);
        char c = src.charAt(pos);
        if (c == '(') {
            pos++;
            Node e = or();
            expect(")");
            return e;
        }
        // A leading '.' starts a number, as in ".5".
        if (Character.isDigit(c) || c == '.') return number();
        if (Character.isLetter(c) || c == '_') {
            // ident also accepts digits, '.' and ':' after the first character, so "a.b:c" is read
            // as a single name.
            String name = ident();
            ws();
            // Whitespace may separate a name from '(', so "sin (x)" is still a call.
            if (pos < src.length() && src.charAt(pos) == '(') { // function call
                pos++;
                List<Node> a = new ArrayList<>();
                ws();
                // "f()" gives an empty argument list, which most functions reject through their
                // arity checks.
                if (!eat(")")) {
                    do {
                        a.add(or());
                    } while (eat(","));
                    expect(")");
                }
                // Function names are case-insensitive; a variable name reaches the scope exactly
                // as written.
                return call(name.toLowerCase(Locale.ROOT), a);
            }
            return variable(name);
        }
        throw new ParseException("unexpected '" + c + "' in: " + src);
    }

    private Node number() {
        int s = pos;
        while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) pos++;
        // Optional exponent after the digits, so "2.5e-3" reads as 0.0025.
        if (pos < src.length() && (src.charAt(pos) == 'e' || src.charAt(pos) == 'E')) { // exponent
            pos++;
            if (pos < src.length() && (src.charAt(pos) == '-' || src.charAt(pos) == '+')) pos++;
            while (pos < src.length() && Character.isDigit(src.charAt(pos))) pos++;
        }
        // Parsed once here; the node returns the stored value on each evaluation.
        float v = Float.parseFloat(src.substring(s, pos));
        return () -> v;
    }

    private String ident() {
        int s = pos;
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == ':') pos++;
            else break;
        }
        return src.substring(s, pos);
    }

    // ----- variables & functions -------------------------------------------------------------------

    private Node variable(String name) {
        // Constants are matched case-insensitively before the scope is asked, so the scope cannot
        // shadow pi, true or false.
        switch (name.toLowerCase(Locale.ROOT)) {
            case "pi":
                return () -> (float) Math.PI;
            case "true":
                return () -> 1f;
            case "false":
                return () -> 0f;
        }
        Node n = scope.resolve(name);
        if (n == null) throw new ParseException("unknown variable '" + name + "' in: " + src);
        return n;
    }

    private Node call(String f, List<Node> a) {
        switch (f) {
            case "sin":
                arity(f, a, 1);
                return a0(a, d -> (float) Math.sin(d.eval()));
            case "cos":
                arity(f, a, 1);
                return a0(a, d -> (float) Math.cos(d.eval()));
            case "tan":
                arity(f, a, 1);
                return a0(a, d -> (float) Math.tan(d.eval()));
            case "asin":
                arity(f, a, 1);
                return a0(a, d -> (float) Math.asin(d.eval()));
            case "acos":
                arity(f, a, 1);
                return a0(a, d -> (float) Math.acos(d.eval()));
            case "atan":
                arity(f, a, 1);
                return a0(a, d -> (float) Math.atan(d.eval()));
            case "atan2":
                arity(f, a, 2);
                return a0a(a, (p, q) -> (float) Math.atan2(p.eval(), q.eval()));
            case "torad":
                arity(f, a, 1);
                return a0(a, d -> (float) Math.toRadians(d.eval()));
            case "todeg":
                arity(f, a, 1);
                return a0(a, d -> (float) Math.toDegrees(d.eval()));
            case "abs":
                arity(f, a, 1);
                return a0(a, d -> Math.abs(d.eval()));
            case "floor":
                arity(f, a, 1);
                return a0(a, d -> (float) Math.floor(d.eval()));
            case "ceil":
                arity(f, a, 1);
                return a0(a, d -> (float) Math.ceil(d.eval()));
            case "round":
                arity(f, a, 1);
                // Math.round on a float rounds ties toward positive infinity: round(2.5) is 3 and
                // round(-2.5) is -2.
                return a0(a, d -> (float) Math.round(d.eval()));
            case "frac":
                arity(f, a, 1);
                return a0(a, d -> {
                    float v = d.eval();
                    // The result is never negative: frac(-1.25) is -1.25 - (-2) = 0.75.
                    return v - (float) Math.floor(v);
                });
            case "exp":
                arity(f, a, 1);
                return a0(a, d -> (float) Math.exp(d.eval()));
            case "log":
                arity(f, a, 1);
                return a0(a, d -> (float) Math.log(d.eval()));
            case "sqrt":
                arity(f, a, 1);
                // Negative input is clamped to 0, so the result is 0 rather than NaN.
                return a0(a, d -> (float) Math.sqrt(Math.max(0f, d.eval())));
            case "signum":
                arity(f, a, 1);
                return a0(a, d -> Math.signum(d.eval()));
            case "pow":
                arity(f, a, 2);
                return a0a(a, (p, q) -> (float) Math.pow(p.eval(), q.eval()));
            case "fmod":
                arity(f, a, 2);
                return a0a(a, (p, q) -> {
                    float d = q.eval();
                    if (d == 0f) return 0f;
                    float r = p.eval() % d;
                    // A negative remainder is shifted up by |d|: fmod(-7, 3) gives -1 from %, then
                    // -1 + 3 = 2; fmod(7, -3) gives 1 unchanged.
                    return r < 0f ? r + Math.abs(d) : r;
                });
            case "lerp":
                arity(f, a, 3);
                // The blend factor is the first argument: lerp(0.25, 10, 20) = 10 + (20 - 10) *
                // 0.25 = 12.5. The start value p is evaluated twice.
                return a0ab(a, (d, p, q) -> {
                    float t = d.eval();
                    return p.eval() + (q.eval() - p.eval()) * t;
                });
            case "clamp":
                arity(f, a, 3);
                // Argument order is (value, lo, hi), and max is applied last, so when lo > hi the
                // result is lo: clamp(5, 10, 0) is max(10, min(0, 5)) = 10.
                return a0ab(a, (d, lo, hi) -> Math.max(lo.eval(), Math.min(hi.eval(), d.eval())));
            case "between":
                arity(f, a, 3);
                return a0ab(a, (d, lo, hi) -> {
                    float v = d.eval();
                    // Inclusive at both ends; lo is evaluated only when v >= lo is reached, and hi
                    // only when that test passes.
                    return (v >= lo.eval() && v <= hi.eval()) ? 1f : 0f;
                });
            case "equals":
                if (a.size() != 3) throw new ParseException("equals takes 3 arguments in: " + src);
                Node va = a.get(0), vb = a.get(1), eps = a.get(2);
                // With eps 0 this becomes an exact comparison; a negative eps always gives 0.
                return () -> Math.abs(va.eval() - vb.eval()) <= eps.eval() ? 1f : 0f;
            case "wrapdeg":
                arity(f, a, 1);
                return a0(a, d -> {
                    // % keeps the sign, then one shift maps the result into [-180, 180): 190
                    // becomes -170, -190 becomes 170, and 540 becomes 180, which then becomes
                    // -180.
                    float v = d.eval() % 360f;
                    if (v >= 180f) v -= 360f;
                    if (v < -180f) v += 360f;
                    return v;
                });
            case "wraprad":
                arity(f, a, 1);
                return a0(a, d -> {
                    // Same scheme as wrapdeg, mapping the result into [-pi, pi) with a float 2*pi.
                    float v = d.eval() % ((float) Math.PI * 2f);
                    if (v >= Math.PI) v -= (float) Math.PI * 2f;
                    if (v < -Math.PI) v += (float) Math.PI * 2f;
                    return v;
                });
            case "min": {
                if (a.isEmpty()) throw new ParseException("min needs arguments in: " + src);
                Node[] nodes = a.toArray(new Node[0]);
                return () -> {
                    // Every argument is evaluated on each call, with the first one as the starting
                    // value.
                    float m = nodes[0].eval();
                    for (int i = 1; i < nodes.length; i++) m = Math.min(m, nodes[i].eval());
                    return m;
                };
            }
            case "max": {
                if (a.isEmpty()) throw new ParseException("max needs arguments in: " + src);
                Node[] nodes = a.toArray(new Node[0]);
                return () -> {
                    float m = nodes[0].eval();
                    for (int i = 1; i < nodes.length; i++) m = Math.max(m, nodes[i].eval());
                    return m;
                };
            }
            case "in": { // in(value, a, b, …): 1 if value equals any candidate
                if (a.size() < 2) throw new ParseException("in needs a value and candidates in: " + src);
                Node v = a.get(0);
                // Candidates are compared to the value with exact float equality, in order, and
                // the scan stops at the first match.
                Node[] set = a.subList(1, a.size()).toArray(new Node[0]);
                return () -> {
                    float val = v.eval();
                    for (Node s : set) {
                        if (s.eval() == val) return 1f;
                    }
                    return 0f;
                };
            }
            case "if":
            case "ifb": {
                // An odd count of at least 3 gives cond,value pairs followed by an else, for
                // example if(x>0, 1, x<0, -1, 0). Conditions are tried in order, and only the
                // chosen value is evaluated.
                if (a.size() < 3 || a.size() % 2 == 0)
                    throw new ParseException(f + " takes cond,value pairs and an else in: " + src);
                Node[] all = a.toArray(new Node[0]);
                return () -> {
                    for (int i = 0; i + 1 < all.length; i += 2) {
                        if (all[i].eval() != 0f) return all[i + 1].eval();
                    }
                    return all[all.length - 1].eval();
                };
            }
            case "random":
                // With no arguments each evaluation draws a fresh value in [0, 1). With a seed,
                // only the first argument is used, and equal seed bits always map to the same
                // value.
                if (a.isEmpty()) return () -> (float) Math.random();
                Node seed = a.get(0);
                return () -> hash01(Float.floatToIntBits(seed.eval())); // deterministic per-seed jitter
            case "print":
            case "printb": // debug builtins — no-op that still returns its last argument
                if (a.isEmpty()) return () -> 0f;
                // Only the last argument is returned and evaluated; any earlier arguments are
                // never evaluated.
                return a.get(a.size() - 1)::eval;
            default:
                throw new ParseException("unknown function '" + f + "' in: " + src);
        }
    }

    /**
     * Mixes the bits with xor-shift and multiply rounds, then keeps the top 24 bits. (h >>> 8)
     * ranges over 0..16777215, and scaling by 1/16777216 puts the result in [0, 1). Seeds 0 and -0
     * have different bits and so give different values.
     */
    private static float hash01(int h) {
        h ^= h >>> 16;
        h *= 0x7feb352d;
        h ^= h >>> 15;
        h *= 0x846ca68b;
        h ^= h >>> 16;
        return (h >>> 8) * (1f / (1 << 24));
    }

    private void arity(String f, List<Node> a, int n) {
        if (a.size() != n) throw new ParseException(f + " takes " + n + " argument(s), got " + a.size()
                + " in: " + src);
    }

    /**
     * Picks out the argument nodes once at compile time. The boxed Float result is unboxed on each
     * evaluation.
     */
    private static Node a0(List<Node> a, java.util.function.Function<Node, Float> fn) {
        Node x = a.get(0);
        return () -> fn.apply(x);
    }

    private static Node a0a(List<Node> a, java.util.function.BiFunction<Node, Node, Float> fn) {
        Node x = a.get(0), y = a.get(1);
        return () -> fn.apply(x, y);
    }

    private static Node a0ab(List<Node> a, TriNode fn) {
        Node x = a.get(0), y = a.get(1), z = a.get(2);
        return () -> fn.apply(x, y, z);
    }

    @FunctionalInterface
    private interface TriNode {
        float apply(Node a, Node b, Node c);
    }

    // ----- lexing helpers --------------------------------------------------------------------------

    private boolean peekMinusBinary() {
        // Skips whitespace but consumes nothing; add advances past the '-' itself.
        ws();
        return pos < src.length() && src.charAt(pos) == '-';
    }

    private boolean eat(String s) {
        ws();
        // After skipping whitespace the literal must match at pos. The guard keeps "<", ">" and
        // "!" from taking the first character of "<=", ">=" or "!=", so a lone '=' is never
        // consumed and ends up as an error.
        if (src.startsWith(s, pos)) {
            // guard: '<' must not swallow '<=' etc.
            if ((s.equals("<") || s.equals(">") || s.equals("!")) && pos + 1 < src.length()
                    && src.charAt(pos + 1) == '=') {
                return false;
            }
            pos += s.length();
            return true;
        }
        return false;
    }

    private void expect(String s) {
        // The reported position is after the skipped whitespace, where the expected token was
        // looked for.
        if (!eat(s)) throw new ParseException("expected '" + s + "' at " + pos + " in: " + src);
    }

    private void ws() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }

    /** Identity; no constant folding is performed. */
    private static Node fold(Node root) {
        return root;
    }
}
