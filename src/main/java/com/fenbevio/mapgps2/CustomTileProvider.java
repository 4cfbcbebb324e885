/*
 * Serves map tiles from the app's asset folder for zoom levels 8 to 12, looking up an image by the
 * zoom and tile coordinates. It tries a jpg first and falls back to a png with the same name. The
 * image is read fully into memory and wrapped in a Tile, and any failure yields NO_TILE.
 */
package com.fenbevio.mapgps2;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CustomTileProvider implements TileProvider {
    private Context context;
    private String placeholder;

    public CustomTileProvider(Context context) {
        this.context = context;
        // Default asset folder prefix; setPlaceholder replaces it, and the prefix is glued
        // directly to the zoom number, so it needs its own trailing slash.
        placeholder = "tiles/";
    }

    // Set a new placeholder
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    public Tile getTile(int x, int y, int z) {
        Tile tile = NO_TILE;
        // Check for available zoom levels
        if (z >= 8 && z <= 12) {
            // With prefix "tiles/", z = 10, x = 3 and y = 5, this opens "tiles/10/tile_3_5.jpg".
            String imageName = placeholder + z + "/tile_" + x + "_" + y + ".jpg";
            InputStream inputStream;
            try {
                inputStream = context.getAssets().open(imageName);
            } catch (IOException e) {
                e.printStackTrace();
                // Jpg image failed, check png
                imageName = imageName.replace("jpg", "png");
                try {
                    inputStream = context.getAssets().open(imageName);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return tile;
                }
            }

            byte[] imageBytes;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Copies the asset in 16 KB chunks until read returns -1, so assets of any size are
            // fully buffered.
            byte[] readBuffer = new byte[1024 * 16];
            int readLength;
            try {
                while ((readLength = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
                    bos.write(readBuffer, 0, readLength);
                }
                bos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                return tile;
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            imageBytes = bos.toByteArray();
            // The tile is always declared as 512 by 512, whatever size the stored image has.
            tile = new Tile(512, 512, imageBytes);
        }
        // NO_TILE for zooms outside 8-12, when neither the jpg nor the png asset opens, or when
        // reading fails.
        return tile;
    }
}
