// Stands in for the old Star SDK name com.starmicronics.starioextension.commandbuilder.SCBFactory
// (not in the served starioextension 1.15.0): hands on to 1.15.0's StarIoExt.createCommandBuilder;
// Emulation.Star is Star Line mode.
package com.starmicronics.starioextension.commandbuilder;

import android.graphics.Bitmap;

import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.util.Collections;
import java.util.List;

public class SCBFactory {
    public enum Emulation {
        Star
    }

    public static ISCBBuilder createBuilder(Emulation emulation) {
        final ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarLine);
        return new ISCBBuilder() {
            @Override
            public void appendBitmap(Bitmap bitmap, boolean diffusion, int width) {
                builder.appendBitmap(bitmap, diffusion, width, true);
            }

            @Override
            public List<byte[]> getBuffer() {
                return Collections.singletonList(builder.getCommands());
            }
        };
    }
}
