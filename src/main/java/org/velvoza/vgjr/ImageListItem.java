/*
 * Holds one image's index, full and thumbnail sizes, mode, completeness and checkout state;
 * checkout is mapped by CheckoutState ordinal, so an out-of-range value throws.
 */
package org.velvoza.vgjr;

class ImageListItem {
    int Index;
    int Width;
    int Height;
    int ThumbWidth;
    int ThumbHeight;
    int Completeness;
    int Mode;
    CheckoutState Checkout;

    ImageListItem(int index, int width, int height, int thumbWidth, int thumbHeight, int mode, int completeness, int checkout) {
        Index = index;
        Width = width;
        Height = height;
        ThumbWidth = thumbWidth;
        ThumbHeight = thumbHeight;
        Mode = mode;
        Completeness = completeness;
        Checkout = CheckoutState.values()[checkout];
    }
}
