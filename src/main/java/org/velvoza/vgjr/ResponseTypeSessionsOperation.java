/*
 * Operation kinds decoded from op by ordinal, so order is significant.
 */
package org.velvoza.vgjr;

enum ResponseTypeSessionsOperation {
    ADD,
    MODIFY,
    REMOVE
}
