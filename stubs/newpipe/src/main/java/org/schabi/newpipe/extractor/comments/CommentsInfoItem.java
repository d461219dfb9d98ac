/*
 * Stand-in for NewPipe Extractor's CommentsInfoItem, written for this project: one comment from
 * the catalogue ({"id", "author" or "channel", "text", "likes", "posted", "replies"}); a comment
 * by a catalogue channel shows that channel's name and avatar. getReplies is the page of its
 * replies, or null without replies.
 */
package org.schabi.newpipe.extractor.comments;

import java.util.List;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.stream.Description;

public final class CommentsInfoItem extends InfoItem {
    private final Description commentText;
    private final int likeCount;
    private final String textualUploadDate;
    private final int replyCount;
    private final Page replies;

    public CommentsInfoItem(Catalogue cat, JSONObject comment, String streamUrl) throws ContentNotAvailableException {
        super(streamUrl, author(cat, comment),
            comment.has("channel") ? cat.images(cat.channel(comment.getString("channel")), "avatar") : List.of());
        this.commentText = new Description(comment.getString("text"));
        this.likeCount = comment.optInt("likes");
        this.textualUploadDate = Catalogue.textualDate(comment, "posted");
        this.replyCount = comment.optJSONArray("replies") == null ? 0 : comment.getJSONArray("replies").length();
        this.replies = replyCount > 0 ? new Page(comment.getString("id"), 0) : null;
    }

    private static String author(Catalogue cat, JSONObject comment) throws ContentNotAvailableException {
        return comment.has("channel") ? cat.channel(comment.getString("channel")).getString("name")
            : comment.getString("author");
    }

    public String getUploaderName() {
        return getName();
    }

    public List<Image> getUploaderAvatars() {
        return getThumbnails();
    }

    public Description getCommentText() {
        return commentText;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public String getTextualUploadDate() {
        return textualUploadDate;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public Page getReplies() {
        return replies;
    }
}
