/*
 * Comparison operators that test a list of expected strings against a list of job history result
 * values, each with a shorthand label for display. Most operators succeed as soon as any single
 * expected and actual pair satisfies them, and NOT_EQUALS and NOT_IN succeed only when no pair
 * does. The four ordering operators use only the first expected value, convert both sides through
 * TypeUtil with the actual row's name and value type, and compare them with compareTo. EXISTS and
 * NOT_EXISTS ignore the expected list.
 */
package com.renvilia.ops.job.chain;

import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.ops.bean.JobHistoryResultBean;
import com.renvilia.ops.job.param.TypeUtil;
import com.renvilia.ops.parameter.ParameterException;

import java.util.List;
import java.util.regex.Pattern;

public enum Operator {
    EQUALS {
        // True when any expected string equals any actual value. An empty list on either side
        // gives false.
        public boolean evaluate(List<String> expected, List<JobHistoryResultBean> actual) {
            for (String exp : expected) {
                for (JobHistoryResultBean act : actual) {
                    if (LangUtil.objsEquals(exp, act.getValue())) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public String toShorthand() {
            return "=";
        }
    }, NOT_EQUALS {
        // True only when no pair is equal, so an empty list on either side gives true.
        public boolean evaluate(List<String> expected, List<JobHistoryResultBean> actual) {
            for (String exp : expected) {
                for (JobHistoryResultBean act : actual) {
                    if (LangUtil.objsEquals(exp, act.getValue())) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public String toShorthand() {
            return "!=";
        }
    }, IN {
        // Uses List.contains, meaning equals, to test each actual value against the whole expected
        // list.
        public boolean evaluate(List<String> expected, List<JobHistoryResultBean> actual) {
            for (JobHistoryResultBean act : actual) {
                if (expected.contains(act.getValue())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toShorthand() {
            return "in";
        }
    }, NOT_IN {
        // Exact negation of IN, so an empty actual list gives true.
        public boolean evaluate(List<String> expected, List<JobHistoryResultBean> actual) throws ParameterException {
            return !IN.evaluate(expected, actual);
        }

        @Override
        public String toShorthand() {
            return "not in";
        }
    }, GREATER_THAN {
        // expected must hold at least one value, because get(0) throws on an empty list. The
        // expected value is converted once, with the first actual row's name and type, and reused
        // for later rows. The result is true as soon as any actual value compares above it; an
        // empty actual list gives false.
        public boolean evaluate(List<String> expected, List<JobHistoryResultBean> actual) throws ParameterException {
            Object expTyped = null;
            String exp = expected.get(0);
            for (JobHistoryResultBean act : actual) {
                Object actTyped = TypeUtil.getTypedValue(act.getName(), act.getValue(), act.getValueType());
                if (expTyped == null) {
                    expTyped = TypeUtil.getTypedValue(act.getName(), exp, act.getValueType());
                }
                int compareTo = compareTo(actTyped, expTyped);
                if (compareTo > 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toShorthand() {
            return ">";
        }
    }, LESS_THAN {
        // Same conversion rules as GREATER_THAN; true as soon as any actual value compares below
        // the first expected value.
        public boolean evaluate(List<String> expected, List<JobHistoryResultBean> actual) throws ParameterException {
            Object expTyped = null;
            String exp = expected.get(0);
            for (JobHistoryResultBean act : actual) {
                Object actTyped = TypeUtil.getTypedValue(act.getName(), act.getValue(), act.getValueType());
                if (expTyped == null) {
                    expTyped = TypeUtil.getTypedValue(act.getName(), exp, act.getValueType());
                }
                int compareTo = compareTo(actTyped, expTyped);
                if (compareTo < 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toShorthand() {
            return "<";
        }
    }, GREATER_THAN_OR_EQUAL {
        // Same as GREATER_THAN, but an actual value equal to the expected value also succeeds.
        public boolean evaluate(List<String> expected, List<JobHistoryResultBean> actual) throws ParameterException {
            Object expTyped = null;
            String exp = expected.get(0);
            for (JobHistoryResultBean act : actual) {
                Object actTyped = TypeUtil.getTypedValue(act.getName(), act.getValue(), act.getValueType());
                if (expTyped == null) {
                    expTyped = TypeUtil.getTypedValue(act.getName(), exp, act.getValueType());
                }
                int compareTo = compareTo(actTyped, expTyped);
                if (compareTo >= 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toShorthand() {
            return ">=";
        }
    }, LESS_THAN_OR_EQUAL {
        // Same as LESS_THAN, but an actual value equal to the expected value also succeeds.
        public boolean evaluate(List<String> expected, List<JobHistoryResultBean> actual) throws ParameterException {
            Object expTyped = null;
            String exp = expected.get(0);
            for (JobHistoryResultBean act : actual) {
                Object actTyped = TypeUtil.getTypedValue(act.getName(), act.getValue(), act.getValueType());
                if (expTyped == null) {
                    expTyped = TypeUtil.getTypedValue(act.getName(), exp, act.getValueType());
                }
                int compareTo = compareTo(actTyped, expTyped);
                if (compareTo <= 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toShorthand() {
            return "<=";
        }
    }, STARTS_WITH {
        // Plain String prefix test on each actual value, so every actual value must be non-null.
        public boolean evaluate(List<String> expected, List<JobHistoryResultBean> actual) {
            for (String exp : expected) {
                for (JobHistoryResultBean act : actual) {
                    if (act.getValue().startsWith(exp)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public String toShorthand() {
            return "starts with";
        }
    }, ENDS_WITH {
        // Plain String suffix test across every expected and actual pair.
        public boolean evaluate(List<String> expected, List<JobHistoryResultBean> actual) {
            for (String exp : expected) {
                for (JobHistoryResultBean act : actual) {
                    if (act.getValue().endsWith(exp)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public String toShorthand() {
            return "ends with";
        }
    }, CONTAINS {
        // Substring test across every expected and actual pair; it succeeds on the first hit.
        public boolean evaluate(List<String> expected, List<JobHistoryResultBean> actual) {
            for (String exp : expected) {
                for (JobHistoryResultBean act : actual) {
                    if (act.getValue().contains(exp)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public String toShorthand() {
            return "contains";
        }
    }, EXISTS {
        // The only operators that accept a null actual list; the others iterate it directly.
        public boolean evaluate(List<String> expected, List<JobHistoryResultBean> actual) {
            return actual != null && !actual.isEmpty();
        }

        @Override
        public String toShorthand() {
            return "exists";
        }
    }, NOT_EXISTS {
        public boolean evaluate(List<String> expected, List<JobHistoryResultBean> actual) {
            return actual == null || actual.isEmpty();
        }

        @Override
        public String toShorthand() {
            return "does not exist";
        }
    }, REGEXP {
        // Applies only when there is exactly one pattern; any other count gives false.
        // Pattern.matches requires the whole value to match, not just a part of it, and the
        // pattern is compiled again on every call.
        public boolean evaluate(List<String> expected, List<JobHistoryResultBean> actual) {
            if (expected.size() == 1) {
                String exp = expected.get(0);
                for (JobHistoryResultBean act : actual) {
                    if (Pattern.matches(exp, act.getValue())) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public String toShorthand() {
            return "matches";
        }
    };

    public abstract boolean evaluate(List<String> expected, List<JobHistoryResultBean> actual)
            throws ParameterException;

    public abstract String toShorthand();

    /**
     * Only IN and NOT_IN report that they take several expected values, even though the equality
     * and string operators also loop over the full list.
     */
    public final boolean allowsMultipleExpected() {
        return this == IN || this == NOT_IN;
    }

    /**
     * Delegates to a's own compareTo using a raw cast. A value that is not Comparable raises a
     * ParameterException naming its class.
     */
    public static int compareTo(Object a, Object b) throws ParameterException {
        if (a instanceof Comparable) {
          return ((Comparable) a).compareTo((Comparable) b);
        } else {
            throw new ParameterException("Unsupported type [" + a.getClass() + "] for ordered comparison.");
        }
    }
}
