/*
 * Kinds of entry a FileListItem can be: pattern, file or drive.
 */
package org.velvoza.vgjr;

enum FileType {
    PATTERN,
    FILE,
    DRIVE
}
