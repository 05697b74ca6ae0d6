final class Token {
    // An operator or parenthesis when set, a number otherwise
    public boolean isOperator;
    // The operator or parenthesis character: '+', '-', '*', '/', '(' or ')'
    public char symbol;
    // The number, or the result of an evaluated operator
    public int value;
    /**
     * Binding strength of an operator: 1 for '+' and '-', 2 for '*' and '/'.
     */
    public int precedence;
}
