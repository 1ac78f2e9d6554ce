/*
 * Unit tests for UserInfoOrderedSet's two orderings and its update method. In enter-room order,
 * users are sorted by login time, ties keep their arrival order, and a repeated uid is ignored. In
 * the default order, a re-added uid moves to the end, an indexed add moves an existing uid to that
 * position, and remove works by uid. update merges into the stored object and adds nothing for an
 * unknown uid.
 */
package im.zego.gochat.chatroom.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import im.zego.gochat.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UserInfoOrderedSetTest {

    private static UserInfo user(long uid, long loginTimestamp) {
        return new UserInfo().setUid(uid).setLoginTimeStamp(loginTimestamp);
    }

    private static List<Long> uids(UserInfoOrderedSet set) {
        List<Long> uids = new ArrayList<>();
        for (int i = 0; i < set.size(); i++) {
            uids.add(set.get(i).getUserID());
        }
        return uids;
    }

    @Test
    public void enterRoomOrderSortsByLoginTimeKeepingArrivalForTiesAndIgnoresRepeats() {
        UserInfoOrderedSet set = new UserInfoOrderedSet(UserInfoOrderedSet.ORDER_BY_ENTERROOM);
        set.add(user(1, 50));
        set.add(user(2, 30));
        set.add(user(3, 80));
        set.add(user(4, 10));
        set.add(user(5, 50));
        // uid 2 again, with the later time 99, is ignored, so it keeps its place from time 30. The
        // order by time is then 10 (uid 4), 30 (uid 2), 50 (uid 1), 50 (uid 5), 80 (uid 3).
        set.add(user(2, 99));
        assertEquals(List.of(4L, 2L, 1L, 5L, 3L), uids(set));
    }

    @Test
    public void onStageOrderMovesReaddedUserToEndAndIndexedAddReplaces() {
        UserInfoOrderedSet set = new UserInfoOrderedSet();
        set.add(user(1, 0));
        set.add(user(2, 0));
        set.add(user(3, 0));
        set.add(user(1, 0));
        assertEquals(List.of(2L, 3L, 1L), uids(set));
        // Adding uid 3 at index 0 moves it from index 1 to the front, so 2, 3, 1 becomes 3, 2, 1
        // with no duplicate.
        set.add(0, user(3, 0));
        assertEquals(List.of(3L, 2L, 1L), uids(set));
        // remove takes a uid here, not an index: the absent uid 9 changes nothing, and removing
        // uid 2 leaves 3, 1.
        set.remove(9);
        set.remove(2);
        assertEquals(List.of(3L, 1L), uids(set));
        assertEquals(1, set.indexOf(1L));
        assertEquals(-1, set.indexOf(2L));
    }

    @Test
    public void updateMergesIntoStoredUserOrGivesNull() {
        UserInfoOrderedSet set = new UserInfoOrderedSet();
        UserInfo stored = user(1, 5).setRole(2).setMicOpen(true);
        set.add(stored);
        // update returns the stored instance with the new mic state copied in. An unknown uid
        // gives null and leaves the size at 1.
        UserInfo updated = set.update(user(1, 5).setRole(2).setMicOpen(false));
        assertSame(stored, updated);
        assertFalse(stored.isMicOpen());
        assertNull(set.update(user(7, 0)));
        assertEquals(1, set.size());
    }
}
