package it.dortevio.mobile.lamiera.host;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

import org.robolectric.Robolectric;

import it.dortevio.mobile.lamiera.App;

/**
 * The JVM host's part of the Application (Robolectric): SoLoader has no native library dir here,
 * and Fresco's native memory chunks cannot load, so Fresco keeps its pipeline in Java buffers; the
 * camera intent needs a MediaStore provider, which the host lacks.
 * Everything else is App.onCreate as it is.
 */
public class HostApp extends App {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        super.onCreate();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
    }
}
