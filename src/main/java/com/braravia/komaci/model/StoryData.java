package com.braravia.komaci.model;

import java.util.List;

/**
 * One row of the story picker: its view type (540 a row of up to three stories, 541 a footer),
 * the row index within its block (-1 for a footer) and the block's stories (null for a footer).
 */
public class StoryData {

    private int recyclerViewType;
    private int position;
    private List<Story> storyList;

    public StoryData(int recyclerViewType, int position, List<Story> storyList) {
        this.recyclerViewType = recyclerViewType;
        this.position = position;
        this.storyList = storyList;
    }

    public int getRecyclerViewType() {
        return recyclerViewType;
    }

    public int getPosition() {
        return position;
    }

    public List<Story> getStoryList() {
        return storyList;
    }
}
