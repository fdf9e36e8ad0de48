/*
 * Round-trips one action of each type, NormalAction, LadderAction and RandomAction, through a
 * Parcel and that type's own CREATOR, checking that name, colour, secondary time, skipLast and the
 * prepared per-round times survive. Each original is then put in a Bundle to check that
 * hasFileDescriptors is false.
 */
package com.cydelia.atimer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionParcelTest {

    /**
     * Each type is read back through its own creator from what its writeToParcel wrote, and one
     * whose hash code is odd claims no file descriptor in a bundle.
     */
    @Test
    public void eachActionComesBackThroughItsOwnCreatorAndHoldsNoFileDescriptor() {
        // The anonymous subclasses override only hashCode, so writeToParcel and getType still come
        // from the named class and its CREATOR can read them back.
        List<Action> actions = Arrays.asList(
                new NormalAction() { @Override public int hashCode() { return 1; } },
                new LadderAction() { @Override public int hashCode() { return 1; } },
                new RandomAction() { @Override public int hashCode() { return 1; } });
        // Creators match actions by index, so both lists must keep the same order.
        List<Parcelable.Creator<? extends Action>> creators =
                Arrays.asList(NormalAction.CREATOR, LadderAction.CREATOR, RandomAction.CREATOR);
        for (int i = 0; i < actions.size(); i++) {
            Action action = actions.get(i);
            action.name = "Run";
            action.color = Color.RED;
            action.time = 30;
            // NormalAction gets -1 as its secondary time, the other two 50.
            action.timeSecondary = action instanceof NormalAction ? -1 : 50;
            action.skipLast = true;
            // prepare(3) runs before writing, so the per-round times compared below must travel in
            // the parcel.
            action.prepare(3);
            Parcel parcel = Parcel.obtain();
            action.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Action copy = creators.get(i).createFromParcel(parcel);
            parcel.recycle();

            assertEquals(action.getType(), copy.getType());
            assertEquals("Run", copy.name);
            assertEquals(Color.RED, copy.color);
            assertEquals(action.timeSecondary, copy.timeSecondary);
            assertTrue(copy.skipLast);
            // Round 2 of 3 must give the same time on the copy as on the original, while round 3
            // reads 0 on the copy with skipLast set.
            assertEquals(action.getTime(2), copy.getTime(2));
            assertEquals(0, copy.getTime(3));

            Bundle bundle = new Bundle();
            bundle.putParcelable("action", action);
            assertFalse(bundle.hasFileDescriptors());
        }
    }
}
