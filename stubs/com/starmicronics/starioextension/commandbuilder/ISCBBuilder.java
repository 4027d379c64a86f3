// Stands in for the old Star SDK name com.starmicronics.starioextension.commandbuilder.ISCBBuilder
// (not in the served starioextension 1.15.0): the builder SCBFactory hands out, backed by 1.15.0's
// ICommandBuilder.
package com.starmicronics.starioextension.commandbuilder;

import android.graphics.Bitmap;

import java.util.List;

public interface ISCBBuilder {
    void appendBitmap(Bitmap bitmap, boolean diffusion, int width);

    List<byte[]> getBuffer();
}
