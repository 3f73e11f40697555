// Device side (stand-in): the device's network, as Glide reaches it. route() sends every http(s) image request,
// whatever its host, to one local server with the same path and query, so that image hosts named in the code are
// served on this machine.
package device;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public final class Network {
    private Network() {
    }

    /** server is http://host:port of the local server. */
    public static void route(Context context, String server) {
        Uri base = Uri.parse(server);
        ModelLoader<GlideUrl, InputStream> loader = new ModelLoader<GlideUrl, InputStream>() {
            @Override
            public LoadData<InputStream> buildLoadData(GlideUrl model, int width, int height, Options options) {
                Uri url = Uri.parse(model.toStringUrl());
                GlideUrl local = new GlideUrl(url.buildUpon().scheme(base.getScheme()).encodedAuthority(base.getEncodedAuthority()).build().toString());
                return new LoadData<>(model, new HttpUrlFetcher(local, 5000));
            }

            @Override
            public boolean handles(GlideUrl model) {
                return true;
            }
        };
        Glide.get(context).getRegistry().prepend(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
                return loader;
            }

            @Override
            public void teardown() {
            }
        });
    }
}
