// Stand-in for the device's media codecs: Robolectric's codec list is empty, and ExoPlayer selects no track
// that no codec decodes. It lists an AAC decoder, which Robolectric's MediaCodec then runs.
package app.lorsaza.live.host;

import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class Codecs {

    private Codecs() {
    }

    public static void install() {
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("device.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build())
                .build());
    }
}
