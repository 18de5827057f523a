/*
 * Compiles expression strings against a resolver that knows only limb_swing, evaluates them, and
 * checks operator precedence, the built-in functions, and the errors thrown for malformed input.
 */
package dev.galnefen.client.packs.cem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CemExprTest {
    private static float eval(String src) {
        // The resolver maps limb_swing to a constant 3 and returns null for any other name, so
        // other names fail to compile.
        return CemExpr.compile(src, name -> name.equals("limb_swing") ? () -> 3f : null).eval();
    }

    @Test
    void operatorsFollowPrecedenceAndAssociativity() {
        assertEquals(7f, eval("1 + 2 * 3"));
        // Subtraction is left-associative: (10 - 4) - 3 = 3, not 10 - (4 - 3) = 9.
        assertEquals(3f, eval("10 - 4 - 3"));
        // Unary minus binds tighter than '*': (-2) * (-3) = 6.
        assertEquals(6f, eval("-2 * -limb_swing"));
        assertEquals(1f, eval("7 % 3"));
        assertEquals(0f, eval("1 / 0"), "division by zero yields 0");
        // '&&' binds before '||': (1 < 2 && 2 <= 2) || 0 = 1.
        assertEquals(1f, eval("1 < 2 && 2 <= 2 || 0"));
        assertEquals(0f, eval("2 >= 3 || 1 == 2"));
        assertEquals(1f, eval("!(3 != 3)"));
    }

    @Test
    void functionsComputeTheirValues() {
        assertEquals(1f, eval("sin(pi / 2)"), 1e-6);
        assertEquals((float) Math.PI, eval("torad(180)"), 1e-6);
        assertEquals(2f, eval("clamp(5, 0, 2)"));
        assertEquals(2f, eval("lerp(0.25, 0, 8)"));
        // if takes condition and value pairs, then a final else value; here 0 fails and true picks
        // 2.
        assertEquals(2f, eval("if(0, 1, true, 2, 3)"));
        assertEquals(3f, eval("if(0, 1, false, 2, 3)"));
        // fmod takes the divisor's sign, so -1 mod 3 is 2, and frac(-0.25) is -0.25 - floor(-0.25)
        // = 0.75.
        assertEquals(2f, eval("fmod(-1, 3)"));
        assertEquals(0.75f, eval("frac(-0.25)"));
        assertEquals(-90f, eval("wrapdeg(270)"));
        assertEquals(1f, eval("min(3, 1, 2)"));
        assertEquals(1f, eval("in(limb_swing, 1, 3)"));
        assertEquals(0f, eval("between(5, 0, 4)"));
        assertEquals(1024f, eval("pow(2, 10)"));
        assertEquals(eval("random(7)"), eval("random(7)"), "a seeded random is the same every time");
    }

    @Test
    void malformedInputIsRejectedWithItsFragment() {
        // Each pair is a bad input and a fragment its message must contain; the message must also
        // end with the whole input.
        String[][] cases = {{"1 +", "end"}, {"(1", "')'"}, {"1 2", "'2'"}, {"sin(1, 2)", "got 2"}, {"foo(1)", "'foo'"},
            {"head_yaw * 2", "'head_yaw'"}, {"if(1, 2)", "else"}, {"#", "'#'"}};
        for (String[] c : cases) {
            CemExpr.ParseException e = assertThrows(CemExpr.ParseException.class, () -> eval(c[0]), c[0]);
            assertTrue(e.getMessage().contains(c[1]) && e.getMessage().endsWith(c[0]), e.getMessage());
        }
    }
}
