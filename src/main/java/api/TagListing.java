/*
 * Adds retrieval of a tag list on top of the shared count accessor.
 */
package api;

import model.TagData;

import java.util.List;

public interface TagListing extends Countable {
    /**
     * 获取标签列表
     * @return 标签列表
     */
    List<TagData> getTagList();
}
