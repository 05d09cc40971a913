package com.hyphenate.chat;

import com.hyphenate.chat.adapter.EMAAudioParams;

/**
 * set audio params
 */
public class EMAudioParams extends EMBase<EMAAudioParams> {

    /**
     * Audio format
     */
    public enum AudioFormat {

        /** PCM */
        PCM("pcm"),
        /** MP3 */
        MP3("mp3"),
        /** AMR */
        AMR("amr");

        private final String value;

        AudioFormat(String value) {
            this.value = value;
        }

        /**
         * Matches case-insensitively and returns null for a null or unrecognised string instead of
         * throwing as valueOf would.
         */
        static AudioFormat fromValue(String value) {
            if (value == null) {
                return null;
            }
            for (AudioFormat f : values()) {
                if (f.value.equalsIgnoreCase(value)) {
                    return f;
                }
            }
            return null;
        }

        String value() {
            return value;
        }
    }

    public EMAudioParams() {
        emaObject = new EMAAudioParams();
    }

    /**
     * get audio format.
     * @return
     */
    public AudioFormat getFormat() {
        // Yields null when the adapter holds no format or one that matches none of the constants.
        return AudioFormat.fromValue(emaObject.getFormat());
    }

    /**
     * set audio format.
     * @param format
     */
    public void setFormat(AudioFormat format) {
        // A null format is passed through as null rather than a default, clearing the stored
        // format.
        emaObject.setFormat(format == null ? null : format.value());
    }

    /**
     * get audio sample rate.
     * @return
     */
    public int getSampleRate() {
        return emaObject.getSampleRate();
    }

    /**
     * set audio sample rate.
     * @param sampleRate
     */
    public void setSampleRate(int sampleRate) {
        emaObject.setSampleRate(sampleRate);
    }

    /**
     * get bits per sample.
     * @return
     */
    public int getBitsPerSample() {
        return emaObject.getBitsPerSample();
    }

    /**
     * set bits per sample.
     * @param bitsPerSample
     */
    public void setBitsPerSample(int bitsPerSample) {
        emaObject.setBitsPerSample(bitsPerSample);
    }

    /**
     * get how many audio channels in a clip.
     * @return
     */
    public int getChannels() {
        return emaObject.getChannels();
    }

    /**
     * set audio channels.
     * @param channels
     */
    public void setChannels(int channels) {
        emaObject.setChannels(channels);
    }
}
