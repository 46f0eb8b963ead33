package org.velvoza.vgjr;

/**
 * Checkout progress of the shopping cart; the inline notes name each state in German.
 */
enum CheckoutState {
    NONE,   //kein Einkaufswagen
    CART,   //Einkaufswagen vorhanden
    BOUGHT  //Einkaufswagen gekauft
}
