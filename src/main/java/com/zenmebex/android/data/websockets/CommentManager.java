/*
 * Keeps locally cached comment data in step with comment events pushed over the gathering's Pusher
 * channel. The constructor connects the shared client. bindChannelEvents builds the comment
 * content URI and mapping for one resource and binds listeners for "approved-comment" and
 * "remove-comment"; unbindChannelEvents detaches those same listener objects. With a positive
 * entity id, each event inserts or deletes a row in the comment provider. Otherwise the event is
 * parsed as a Comment, and the parent post or photo row gets its comment count and its
 * pipe-delimited recent-comments string rewritten. getExistingComments and buildStringComments
 * convert between that string and Comment lists, and SortComments orders them by id, highest
 * first.
 */
package com.zenmebex.android.data.websockets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenmebex.android.Activity;
import com.zenmebex.android.data.IMapping;
import com.zenmebex.android.data.ResourceDependency;
import com.zenmebex.android.data.configuration.Author;
import com.zenmebex.android.data.configuration.Comment;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.mappings.CommentMapping;
import com.zenmebex.android.data.mappings.IJsonRecord;
import com.zenmebex.android.data.providers.CommentProvider;
import com.zenmebex.android.data.providers.PhotoProvider;
import com.zenmebex.android.data.providers.PostProvider;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommentManager {
    Context context;
    Gathering gathering;
    IMapping mapping;
    /**
     * The listeners are kept as fields so unbindChannelEvents can pass the same instances to
     * unbind; each bindChannelEvents call replaces them, so only the most recently bound pair can
     * be detached.
     */
    SubscriptionEventListener approvedCommentListener;
    SubscriptionEventListener removeCommentListener;
    PusherClient pusherClient;
    /**
     * Set by bindChannelEvents together with mapping and read by the listeners when events arrive,
     * so events only make sense after a bind.
     */
    Uri commentContentUri;

    public CommentManager (Activity activity, Gathering gathering) {
        context = activity;
        this.gathering = gathering;
        // The client comes from the application object and is shared beyond this manager; which
        // channel it listens on is chosen through PusherClient.setGatheringChannel, not here.
        pusherClient = activity.getGDApplication ().getPusherClient ();
        pusherClient.connect ();
    }

    /**
     * The gathering id, resourceName and entityId together select the comment content URI, and
     * entityId also fixes, at bind time, which of the two handling modes both listeners use.
     */
    public void bindChannelEvents(String resourceName, final long entityId) {
        commentContentUri = CommentProvider.getContentUri(gathering.getId(), resourceName, entityId);
        mapping = new CommentMapping(commentContentUri);

        approvedCommentListener = new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                // entityId is captured from the bind call: a positive id stores the payload as a
                // comment row, while zero or a negative id updates only the parent resource's
                // summary columns.
                if (entityId > 0) {
                    JsonReader reader = new JsonReader(new StringReader(data));
                    // The payload is decoded with the shared GSON instance into whatever record
                    // class the CommentMapping reports, then turned into ContentValues using the
                    // app resources and the gathering.
                    IJsonRecord resource = ResourceDependency.GSON.<IJsonRecord>fromJson(reader, mapping.getRecordClass());
                    ContentValues contentValues = resource.toContentValues(context.getResources(), gathering);
                    context.getContentResolver().insert(commentContentUri, contentValues);
                } else {
                    Gson gson = new Gson();
                    // The nested branch decodes into a plain Comment, whose resource type and
                    // resource id pick the parent post or photo row.
                    Comment comment = gson.fromJson(data, Comment.class);

                    // Comment received is nested comment --> update the post or photo that the comment belongs to
                    CommentManager.this.addNestedComment(comment);
                }
            }
        };
        removeCommentListener = new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                if (entityId > 0) {
                    JsonReader reader = new JsonReader(new StringReader(data));
                    IJsonRecord resource = ResourceDependency.GSON.<IJsonRecord>fromJson(reader, mapping.getRecordClass());
                    ContentValues contentValues = resource.toContentValues(context.getResources(), gathering);
                    // The row to delete is found by the "_id" value the decoded record produces;
                    // the rest of the decoded values are not used.
                    long contentId = contentValues.getAsLong("_id");
                    context.getContentResolver().delete(commentContentUri, "_id = ?", new String[] {String.valueOf(contentId)});
                } else {
                    Gson gson = new Gson();
                    Comment comment = gson.fromJson(data, Comment.class);

                    // Comment received is nested comment --> update the post or photo that the comment belongs to
                    CommentManager.this.removeNestedComment(comment);
                }
            }
        };

        // Without a gathering channel nothing is bound and events are not received; the listener
        // fields are still set, so a later unbind is harmless.
        Channel channel = this.pusherClient.getGatheringChannel();
        if (channel != null) {
            channel.bind("approved-comment", this.approvedCommentListener);
            channel.bind("remove-comment", this.removeCommentListener);
        }
    }

    public void unbindChannelEvents() {
        Channel channel = this.pusherClient.getGatheringChannel();
        if (channel != null) {
            channel.unbind("approved-comment", this.approvedCommentListener);
            channel.unbind("remove-comment", this.removeCommentListener);
        }
    }

    // Add nested comment in the list of most recent comments attribute
    private void addNestedComment(Comment comment) {
        // Only the types "post" and "photo" with a positive resource id yield a content URI; in
        // any other case no row is read and the final update is skipped, though the new list is
        // still computed.
        String resourceType = comment.getResourceType();
        long resourceId = comment.getResourceId();
        Cursor resourceCursor = null;
        Uri contentUri = null;
        int commentCount = 0;
        String recentComments = null;

        if (resourceType.equals("post") && resourceId > 0) {
            contentUri = PostProvider.getContentUri(gathering.getId(), resourceId);
        } else if (resourceType.equals("photo") && resourceId > 0) {
            contentUri = PhotoProvider.getContentUri(gathering.getId(), resourceId);
        }
        if (contentUri != null) {
            resourceCursor = context.getContentResolver().query(contentUri,
                    new String[]{"comment_count", "recent_comments"},
                    null,
                    null,
                    null);
        }
        // An empty cursor leaves the count at 0 and recentComments null, which getExistingComments
        // turns into null and so routes to the first-comment branch below.
        if (resourceCursor != null && resourceCursor.moveToFirst()) {
            commentCount = resourceCursor.getInt(resourceCursor.getColumnIndex("comment_count"));
            recentComments = resourceCursor.getString(resourceCursor.getColumnIndex("recent_comments"));
        }
        if (resourceCursor != null) {
            resourceCursor.close();
        }

        // Get recent comments list. If new comment is more recent than the third recent comment,
        // then new comment gets included in recent comments list
        List<Comment> existingComments = getExistingComments(recentComments);
        List<Comment> finalComments;
        if (existingComments != null && existingComments.size() > 0) {
                // Duplicates are found by id; a duplicate leaves both the list and the count
                // unchanged, so a repeated event has no effect.
                boolean isDuplicate = false;
                // Check if comment is in the recent comments list
                for (Comment existingComment : existingComments) {
                    if (comment.getId().equals(existingComment.getId())) {
                        isDuplicate = true;       // found duplicate --> don't create a new comment
                        break;
                    }
                }

                // Comment not in the recent comments list, but not newer than the third recent comment:
                // only the comment count grows
            if (!isDuplicate) {
                // Ids are compared as recency, and the stored list is sorted highest id first, so
                // index 2 is the third newest. Example: stored 30, 20, 10 with incoming 5 keeps
                // the list and raises the count; incoming 25 drops 10 and prepends 25, and sorting
                // then gives 30, 25, 20.
                if (existingComments.size() >= 3 && comment.getId() <= existingComments.get(2).getId()) {
                    // The capacity argument is only an initial size hint; the list's contents come
                    // from addAll.
                    finalComments = new ArrayList<>(commentCount);
                    finalComments.addAll(existingComments);
                    commentCount++;
                } else {
                    // Comment not in the recent comments list, and either less than three comments
                    // or newer than the third one: it gets added to the list
                    if (existingComments.size() == 3) {
                        // With fewer than three stored comments nothing is removed and the new one
                        // is simply added.
                        existingComments.remove(2);                 // remove the oldest of the three comments
                    }
                    finalComments = new ArrayList<>(commentCount);
                    finalComments.addAll(existingComments);
                    commentCount++;
                    finalComments.add(0, comment);                  // add the latest comment to the list
                }
            } else {
                // Comment was already added to recent comments array
                finalComments = new ArrayList<>(existingComments);
            }
        } else {
            // No parsable stored comments: the new comment alone forms the list and the count
            // rises by one from the value read, or from 0 when no row was found.
            commentCount++;
            finalComments = new ArrayList<>(commentCount);
            finalComments.add(0, comment);
        }
        // Here is the final sorted list of recent comments to be cached
        Collections.sort(finalComments, new SortComments());
        ContentValues postContentValues = new ContentValues(2);
        postContentValues.put("comment_count", commentCount);
        postContentValues.put("recent_comments", buildStringComments(finalComments));
        if (contentUri != null)
            context.getContentResolver().update(contentUri, postContentValues, null, null);
    }

    // Remove nested comment from the list of most recent comments attribute
    private void removeNestedComment(Comment comment) {
        // Locates and reads the parent row the same way addNestedComment does, with the same post
        // or photo rule and the same fallbacks for a missing row.
        String resourceType = comment.getResourceType();
        long resourceId = comment.getResourceId();
        Cursor resourceCursor = null;
        Uri contentUri = null;
        int commentCount = 0;
        String recentComments = null;

        if (resourceType.equals("post") && resourceId > 0) {
            contentUri = PostProvider.getContentUri(gathering.getId(), resourceId);
        } else if (resourceType.equals("photo") && resourceId > 0) {
            contentUri = PhotoProvider.getContentUri(gathering.getId(), resourceId);
        }
        if (contentUri != null) {
            resourceCursor = context.getContentResolver().query(contentUri,
                    new String[]{"comment_count", "recent_comments"},
                    null,
                    null,
                    null);
        }
        if (resourceCursor != null && resourceCursor.moveToFirst()) {
            commentCount = resourceCursor.getInt(resourceCursor.getColumnIndex("comment_count"));
            recentComments = resourceCursor.getString(resourceCursor.getColumnIndex("recent_comments"));
        }
        if (resourceCursor != null) {
            resourceCursor.close();
        }

        List<Comment> existingComments = getExistingComments(recentComments);
        ContentValues postContentValues = new ContentValues(2);
        // When comments are stored, entries with the removed comment's id are dropped and the rest
        // are re-sorted and re-serialised; with none stored, the column is written as null.
        if (existingComments != null && existingComments.size() > 0) {
            for (int i = 0; i < existingComments.size(); i++) {
                Comment existingComment = existingComments.get(i);
                if (comment.getId().equals(existingComment.getId())) {
                    existingComments.remove(i);       // remove this comment, found in recent comments list
                }
            }
            Collections.sort(existingComments, new SortComments());
            postContentValues.put("recent_comments", buildStringComments(existingComments));
        } else {
            postContentValues.putNull("recent_comments");
        }
        // The count is decremented on every remove event whether or not the comment was in the
        // recent list, since that list holds only some of the comments.
        commentCount--;
        postContentValues.put("comment_count", commentCount);
        if (contentUri != null)
            context.getContentResolver().update(contentUri, postContentValues, null, null);
    }

    /**
     * The stored format is entries joined by "|||", each written as "id|author||text"; for example
     * "42|author1||Hi|||17|author2||Ok" yields comments 42 and 17 in that order.
     */
    private List<Comment> getExistingComments(String recentComments) {
        /**
         * Returns null if there are no stored recent comments,
         * otherwise the list of parsed recent comments
         */
        List<Comment> existingComments = null;
        if (recentComments != null) {
            // Splitting on "|||" before "||" matters, because splitting on "||" first would cut
            // through the entry separator.
            String[] stringArrayComments = recentComments.split("\\|\\|\\|");
            existingComments = new ArrayList<>(stringArrayComments.length);
            for (int i = 0; i < stringArrayComments.length; i++) {
                long commentId = 0;
                String commentAuthorName = null;
                String commentText = null;

                // Separate comment id and author name from text, then separate id and author
                String[] commentArray = stringArrayComments[i].split("\\|\\|");
                // An entry lacking "||", or lacking "|" between id and name, keeps id 0 or null
                // fields and is dropped by the check below; a non-numeric id makes parseLong throw
                // NumberFormatException, which is not caught here.
                if (commentArray.length > 1) {
                    String[] commentIdsArray = commentArray[0].split("\\|");
                    commentText = commentArray[1];
                    if (commentIdsArray.length > 1) {
                        commentId = Long.parseLong(commentIdsArray[0]);
                        commentAuthorName = commentIdsArray[1];
                    }
                }

                if (commentId > 0 && commentAuthorName != null && commentText != null) {
                    // Rebuilt comments carry only id, author name and text.
                    Author author = new Author(commentAuthorName, null, null);
                    Comment oldComment = new Comment(commentId, author, commentText);
                    // Appended in stored order; skipped entries leave no gap.
                    existingComments.add(oldComment);
                }
            }
        }
        return existingComments;
    }

    /**
     * Writes the string read by getExistingComments: the id and "|", then the author name and "||"
     * when a name exists, then the text, with "|||" between entries and none after the last; an
     * empty list yields "".
     */
    private String buildStringComments(List<Comment> comments) {
        StringBuilder commentsString = new StringBuilder();
        for (int i = 0; i < comments.size(); i++) {
            Comment comment = comments.get(i);
            commentsString.append(comment.getId());
            commentsString.append("|");
            if (comment.getAuthor() != null && comment.getAuthor().getName() != null) {
                commentsString.append(comment.getAuthor().getName());
                commentsString.append("||");
            }
            if (!comment.getText().isEmpty())
                commentsString.append(comment.getText());
            // String delimiter added between each of the recent comments
            if (i + 1 < comments.size()) {
                commentsString.append("|||");
            }
        }
        return commentsString.toString();
    }

    /**
     * Reversing the arguments gives descending id order, so ids 10, 30, 20 sort to 30, 20, 10.
     */
    private class SortComments implements Comparator<Comment> {

        @Override
        public int compare(Comment comment1, Comment comment2) {
            // We want most recent comments first in the list, so we compare comment2 to comment1
            return comment2.getId().compareTo(comment1.getId());
        }
    }
}
