/*
 * Holds UserInfo objects in a list that has at most one entry per user ID when filled through add,
 * in one of two orders fixed at construction. In ORDER_BY_ONSTAGE mode an added user goes to the
 * end and replaces any older entry. In ORDER_BY_ENTERROOM mode users stay sorted by login
 * timestamp and a repeated ID is ignored. Removal, update and most lookups match on user ID with a
 * linear scan.
 */
package im.zego.gochat.chatroom.adapter;

import im.zego.gochat.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered set not thread safe
 */
public class UserInfoOrderedSet {

    public final static int ORDER_BY_ONSTAGE = 1;
    public final static int ORDER_BY_ENTERROOM = 2;
    private final ArrayList<UserInfo> mUserInfoArray = new ArrayList<>();
    /**
     * Any value other than the two constants makes add do nothing.
     */
    private int mOrderBy = ORDER_BY_ONSTAGE;

    public UserInfoOrderedSet() {
    }

    public UserInfoOrderedSet(int orderBy) {
        mOrderBy = orderBy;
    }

    public void add(UserInfo userInfo) {
        if (mOrderBy == ORDER_BY_ONSTAGE) {
            addOrderByOnStage(userInfo);
        } else if (mOrderBy == ORDER_BY_ENTERROOM) {
            addOrderByEnterRoom(userInfo);
        }
    }

    private void addOrderByOnStage(UserInfo userInfo) {
        UserInfo existUserInfo = findAlreadyExistsUserInfo(userInfo.getUserID());
        if (existUserInfo != null) {
            // The old entry is removed before appending, so a re-added user moves to the end and
            // the stored object becomes the new one.
            mUserInfoArray.remove(existUserInfo);
        }
        mUserInfoArray.add(userInfo);
    }

    private void addOrderByEnterRoom(UserInfo userInfo) {
        if (findAlreadyExistsUserInfo(userInfo.getUserID()) != null) {
            return;
        }
        int index = 0;
        // Scans from the end to find the last user whose timestamp is not later. For example,
        // inserting 5 into [3,5,8] gives index 2, giving [3,5,5,8], so equal times keep their
        // arrival order; a user earlier than all goes first.
        for (int i = mUserInfoArray.size() - 1; i >= 0; i--) {
            UserInfo user = mUserInfoArray.get(i);
            if (userInfo.getLoginTimeStamp() >= user.getLoginTimeStamp()) {
                index = i + 1;
                break;
            }
        }
        // index equals size when the new user's time is not earlier than the last user's time, so
        // the user is simply appended.
        if (index < mUserInfoArray.size()) {
            mUserInfoArray.add(index, userInfo);
        } else {
            mUserInfoArray.add(userInfo);
        }
    }

    /**
     * Inserts at the given position whatever the mode, after removing any entry with the same ID;
     * the index counts positions after that removal.
     */
    public void add(int index, UserInfo userInfo) {
        UserInfo existUserInfo = findAlreadyExistsUserInfo(userInfo.getUserID());
        if (existUserInfo != null) {
            mUserInfoArray.remove(existUserInfo);
        }
        mUserInfoArray.add(index, userInfo);
    }

    public void addAll(List<UserInfo> userInfos) {
        mUserInfoArray.addAll(userInfos);
    }

    public void remove(long userID) {
        UserInfo existUserInfo = findAlreadyExistsUserInfo(userID);
        // An unknown ID yields null here, which removes nothing from a list that holds no null
        // entries.
        mUserInfoArray.remove(existUserInfo);
    }

    private UserInfo findAlreadyExistsUserInfo(long userID) {
        for (UserInfo userInfo : mUserInfoArray) {
            if (userInfo.getUserID() == userID) {
                return userInfo;
            }
        }
        return null;
    }

    public void clear() {
        mUserInfoArray.clear();
    }

    public int size() {
        return mUserInfoArray.size();
    }

    public UserInfo get(int index) {
        return mUserInfoArray.get(index);
    }

    public UserInfo getUserInfoByUID(long userId) {
        for (UserInfo user : mUserInfoArray) {
            if (user.getUserID() == userId) {
                return user;
            }
        }
        return null;
    }

    /**
     * Copies the new data into the stored object through UserInfo.update and returns the stored
     * object, not the argument; null means the ID is absent.
     */
    public UserInfo update(UserInfo userInfo) {
        for (UserInfo existUserInfo : mUserInfoArray) {
            if (existUserInfo.getUserID() == userInfo.getUserID()) {
                existUserInfo.update(userInfo);
                return existUserInfo;
            }
        }
        return null;
    }

    /**
     * Uses ArrayList.indexOf, so matching follows UserInfo's equals rather than the user ID.
     */
    public int indexOf(UserInfo userInfo) {
        return mUserInfoArray.indexOf(userInfo);
    }

    public int indexOf(long userID) {
        for (int i = 0; i < mUserInfoArray.size(); ++i) {
            if (mUserInfoArray.get(i).getUserID() == userID) {
                return i;
            }
        }
        return -1;
    }
}
