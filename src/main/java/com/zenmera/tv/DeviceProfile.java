/*
 * Builds the device profile that goes with each playback-info request to the server. detect walks
 * the platform's regular decoder list once and keeps the server's names for the video and audio
 * codecs it can decode. toJson turns those sets into JSON for a given bitrate cap and a set of
 * audio codecs that the server should convert. Both sets are insertion-ordered, so the
 * comma-joined lists follow the order in which decoders were found. Direct-play entries are
 * written only when both lists are non-empty, and transcoding always falls back to one HLS
 * profile.
 */
package com.zenmera.tv;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What this TV can play, sent with every PlaybackInfo request so that the server chooses direct
 * play, direct stream or transcoding.
 */
final class DeviceProfile {
    /** Decoder MIME type → the server's codec name. */
    private static final String[][] CODECS = {
            {"video/avc", "h264"}, {"video/hevc", "hevc"}, {"video/x-vnd.on2.vp9", "vp9"},
            {"video/x-vnd.on2.vp8", "vp8"}, {"video/av01", "av1"}, {"video/mpeg2", "mpeg2video"},
            {"video/mp4v-es", "mpeg4"},
            {"audio/mp4a-latm", "aac"}, {"audio/mpeg", "mp3"}, {"audio/opus", "opus"},
            {"audio/vorbis", "vorbis"}, {"audio/flac", "flac"}, {"audio/ac3", "ac3"},
            {"audio/eac3", "eac3"}, {"audio/vnd.dts", "dts"}, {"audio/true-hd", "truehd"},
    };
    /** The containers media3 plays as files. */
    private static final String[] CONTAINERS = {"mp4,m4v,mov", "mkv,webm", "ts,mpegts", "avi"};

    /**
     * Server names of the decodable video codecs, with no duplicates; toJson only reads this set
     * and never changes it.
     */
    private final Set<String> video;
    private final Set<String> audio;

    private DeviceProfile(Set<String> video, Set<String> audio) {
        this.video = video;
        this.audio = audio;
    }

    /**
     * Only decoders count, because encoders are skipped, and a MIME type that isn't in CODECS is
     * ignored. For example, a device with an avc decoder and an mp4a-latm decoder gives video
     * [h264] and audio [aac], plus every passthrough format. Matching ignores case, and the sets
     * drop the repeats when several decoders handle the same type.
     */
    static DeviceProfile detect(Context context) {
        Set<String> video = new LinkedHashSet<>(), audio = new LinkedHashSet<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                for (String[] c : CODECS) {
                    // The MIME prefix decides the set: "video/..." entries go to video and every
                    // other entry goes to audio.
                    if (!c[0].equalsIgnoreCase(type)) continue;
                    (c[0].startsWith("video/") ? video : audio).add(c[1]);
                }
            }
        }
        // Surround formats go to the TV as they are, so no decoder is needed for them.
        for (String[] f : PlayerActivity.PASSTHROUGH_FORMATS) audio.add(f[0]);
        return new DeviceProfile(video, audio);
    }

    /** The server's DeviceProfile object; codecs in convertAudio are left to the server. */
    JSONObject toJson(long maxBitrate, Set<String> convertAudio) throws Exception {
        // Works on a copy, so a converted codec never leaves the detected set for later calls.
        // Entries are lowercased with Locale.US before removal, so "AAC" removes "aac".
        Set<String> playableAudio = new LinkedHashSet<>(audio);
        for (String codec : convertAudio) playableAudio.remove(codec.toLowerCase(Locale.US));
        JSONArray direct = new JSONArray();
        // An empty codec list would mean "any" to the server, so nothing is offered without one.
        if (!video.isEmpty() && !playableAudio.isEmpty()) {
            // Adds one entry per container group, each with the full comma-joined lists; with h264
            // and aac detected and nothing converted, every entry says VideoCodec "h264" and lists
            // aac with the passthrough formats.
            for (String container : CONTAINERS) {
                direct.put(new JSONObject().put("Container", container).put("Type", "Video")
                        .put("VideoCodec", String.join(",", video))
                        .put("AudioCodec", String.join(",", playableAudio)));
            }
        }
        // Text formats are listed first as External and the image formats pgs and dvdsub last as
        // Embed; the tests rely on Embed being the final entry.
        JSONArray subtitles = new JSONArray();
        for (String format : new String[] {"srt", "subrip", "ass", "ssa", "vtt"}) {
            subtitles.put(new JSONObject().put("Format", format).put("Method", "External"));
        }
        for (String format : new String[] {"pgs", "dvdsub"}) {
            subtitles.put(new JSONObject().put("Format", format).put("Method", "Embed"));
        }
        // Both bitrate caps take the same value, and the only transcoding target is h264 with aac
        // in a ts container over HLS.
        return new JSONObject()
                .put("Name", "Orchard TV")
                .put("MaxStreamingBitrate", maxBitrate)
                .put("MaxStaticBitrate", maxBitrate)
                .put("DirectPlayProfiles", direct)
                .put("TranscodingProfiles", new JSONArray().put(new JSONObject()
                        .put("Container", "ts").put("Type", "Video").put("VideoCodec", "h264")
                        .put("AudioCodec", "aac").put("Protocol", "hls").put("Context", "Streaming")))
                .put("SubtitleProfiles", subtitles);
    }
}
