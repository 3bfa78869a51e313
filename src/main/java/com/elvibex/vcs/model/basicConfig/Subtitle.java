package com.elvibex.vcs.model.basicConfig;

import com.elvibex.vcs.model.Domain;

import java.util.List;

/**
 * An insurance type of the basic config with the prompt lines shown while recording.
 */
public class Subtitle extends Domain {

    private String id;

    private String name;

    private List<String> subtitles;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getSubtitles() {
        return subtitles;
    }
}
