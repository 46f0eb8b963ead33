/*
 * Reply states; ServerResponse.State maps st by ordinal, so order matters.
 */
package org.velvoza.vgjr;

enum ResponseState {
    OK,
    NOK,
    ERROR,
    RETRY,
    NETWORK
}
