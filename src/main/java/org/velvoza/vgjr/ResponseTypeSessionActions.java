/*
 * Bit-flag session actions, powers of two combinable in one int; getOrdinal returns the flag.
 */
package org.velvoza.vgjr;

enum ResponseTypeSessionActions {
    EDIT(1),
    CLONE(2),
    VIEW(4),
    DELETE(8),
    START(16),
    PURCHASE(32);

    private int numVal;

    ResponseTypeSessionActions(int numVal) {
        this.numVal = numVal;
    }

    public int getOrdinal() {
        return numVal;
    }
}
