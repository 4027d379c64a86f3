/*
 * Runs the app's Bluetooth commands end to end through PosHarness. Each test pairs devices before
 * PosHarness.start so the app finds them bonded at launch, then sends JSON messages on the bridge
 * thread. It drives the adapter's state changes, found devices, discovery end and bond changes
 * from the test. The checks read the answers dispatched for each callbackId: zero or more
 * "progress" answers, then one final answer.
 */
package com.talnerix.pointofsale.posBaxiIris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The Bluetooth bridge commands; the test plays the broadcasts of Android's Bluetooth stack. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothCommandsTest {
    /**
     * The default adapter, the same one PosHarness.pairDevice enables and registers bonded devices
     * on; the tests read its enabled and discovering flags to see what the app has done.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private PosHarness h;

    /**
     * Idling the main looper after sending lets registered receivers handle the intent before the
     * caller's next assertion or broadcast.
     */
    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        h.idle();
    }

    /**
     * A null name is allowed; the tests use it to play a device that reports no name.
     */
    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void bondChanged(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /**
     * Runs one whole discovery: it waits until the app is discovering, plays one ACTION_FOUND per
     * device in order, ends discovery and returns the final answer. The order fixes positions for
     * pairBTDevice; for example, discover("d1", move, lane) puts lane at position 1.
     */
    private JSONObject discover(String callbackId, BluetoothDevice... devices) throws Exception {
        h.send("{\"methodName\":\"getUnpairedBTDevices\",\"callbackId\":\"" + callbackId + "\"}");
        h.waitFor(adapter::isDiscovering, 5000);
        for (BluetoothDevice device : devices) {
            found(device);
        }
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return h.answer(callbackId, 5000);
    }

    @Test
    public void discoverySwitchesBluetoothOnThenAnswersUnpairedNamedDevices() throws Exception {
        BluetoothDevice paired = PosHarness.pairDevice("00:11:22:33:44:01", "iCT250");
        h = PosHarness.start();
        // Switched off after start, so the command has to turn Bluetooth on before it can
        // discover.
        shadowOf(adapter).setEnabled(false);
        h.send("{\"methodName\":\"getUnpairedBTDevices\",\"callbackId\":\"d1\"}");
        h.waitFor(adapter::isEnabled, 5000);
        // Enabled but not yet discovering: discovery only begins once the STATE_ON broadcast below
        // arrives.
        assertTrue(!adapter.isDiscovering());
        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        broadcast(on);
        assertTrue(adapter.isDiscovering());

        BluetoothDevice first = device("00:11:22:33:44:02", "Move5000");
        found(first);
        // the answers come through the task's handler on the bridge thread
        h.waitFor(() -> !h.answers("d1").isEmpty(), 5000);
        // Four more finds follow: the bonded iCT250, a nameless device, Move5000 again and
        // Lane3000. Only Lane3000 adds a progress answer, so the count stops at exactly 2.
        found(paired);
        found(device("00:11:22:33:44:03", null));
        found(first);
        found(device("00:11:22:33:44:04", "Lane3000"));
        h.waitFor(() -> h.answers("d1").size() >= 2, 5000);
        assertEquals(2, h.answers("d1").size());
        // The first progress answer carries the list found so far, which is only Move5000.
        assertEquals("[\"Move5000\"]", h.answers("d1").get(0).getJSONArray("devices").toString());
        assertEquals("progress", h.answers("d1").get(1).getString("result"));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        JSONObject answer = h.answer("d1", 5000);
        assertEquals("ok", answer.getString("result"));
        // The final list keeps the order in which devices were found and leaves out the paired,
        // nameless and repeated ones.
        assertEquals("[\"Move5000\",\"Lane3000\"]", answer.getJSONArray("devices").toString());
        assertEquals(0, answer.getInt("errorCode"));
        assertTrue(!adapter.isDiscovering());
    }

    @Test
    public void pairBondsTheDiscoveredDeviceAtPosition() throws Exception {
        PosHarness.pairDevice("00:11:22:33:44:01", "iCT250");
        h = PosHarness.start();
        BluetoothDevice move = device("00:11:22:33:44:02", "Move5000");
        BluetoothDevice lane = device("00:11:22:33:44:04", "Lane3000");
        discover("d1", move, lane);

        // Lets the app's createBond on lane succeed, so lane then reads as BOND_BONDED, which the
        // next wait polls.
        shadowOf(lane).setCreatedBond(true);
        h.send("{\"methodName\":\"pairBTDevice\",\"callbackId\":\"p1\",\"position\":1}");
        h.waitFor(() -> lane.getBondState() == BluetoothDevice.BOND_BONDED, 5000);
        // The answer comes only after this bond-state broadcast, not as soon as the bond state
        // changes.
        bondChanged(lane);
        JSONObject answer = h.answer("p1", 5000);
        assertEquals("ok", answer.getString("result"));
        assertEquals("Device paired", answer.getString("textResponse"));
        assertEquals(0, answer.getInt("errorCode"));

        // the stack refuses to start the bond: answered at once, with no broadcast
        h.send("{\"methodName\":\"pairBTDevice\",\"callbackId\":\"p2\",\"position\":0}");
        answer = h.answer("p2", 5000);
        // move's shadow was never told to create bonds, so the app's createBond fails at once; 51
        // is the code for a bond that is not made.
        assertEquals("fail", answer.getString("result"));
        assertEquals(51, answer.getInt("errorCode"));

        // the bond fails; a nameless device's change on the way is another device's
        shadowOf(move).setCreatedBond(true);
        h.send("{\"methodName\":\"pairBTDevice\",\"callbackId\":\"p3\",\"position\":0}");
        h.waitFor(() -> move.getBondState() == BluetoothDevice.BOND_BONDED, 5000);
        bondChanged(device("00:11:22:33:44:09", null));
        assertTrue(h.answers("p3").isEmpty());
        // Back to BOND_NONE before the broadcast, so the app reads a failed bond and answers with
        // the same 51 as a refused start.
        shadowOf(move).setBondState(BluetoothDevice.BOND_NONE);
        bondChanged(move);
        assertEquals(51, h.answer("p3", 5000).getInt("errorCode"));
    }

    @Test
    public void unpairRemovesTheBondOfThePairedDeviceAtPosition() throws Exception {
        BluetoothDevice terminal = PosHarness.pairDevice("00:11:22:33:44:01", "iCT250");
        h = PosHarness.start();
        h.send("{\"methodName\":\"getPairedBTDevices\",\"callbackId\":\"g1\"}");
        // The list order gives the position that unpairBTDevice takes, here 0 for iCT250.
        assertEquals("[\"iCT250\"]", h.answer("g1", 5000).getJSONArray("devices").toString());

        h.send("{\"methodName\":\"unpairBTDevice\",\"callbackId\":\"u1\",\"position\":0}");
        // Polls until the app's bond removal shows on the shadow; the answer itself waits for the
        // broadcast that follows.
        h.waitFor(() -> terminal.getBondState() == BluetoothDevice.BOND_NONE, 5000);
        bondChanged(terminal);
        JSONObject answer = h.answer("u1", 5000);
        assertEquals("ok", answer.getString("result"));
        assertEquals("Device unpaired", answer.getString("textResponse"));
        assertEquals(0, answer.getInt("errorCode"));
    }

    @Test
    public void cancelTaskSkipsAQueuedTaskAndTerminatesTheRunningOne() throws Exception {
        PosHarness.pairDevice("00:11:22:33:44:01", "iCT250");
        h = PosHarness.start();
        h.send("{\"methodName\":\"getUnpairedBTDevices\",\"callbackId\":\"A\"}");
        h.waitFor(adapter::isDiscovering, 5000);
        // A is still discovering, so B and C wait in the queue behind it.
        h.send("{\"methodName\":\"getUnpairedBTDevices\",\"callbackId\":\"B\"}");
        h.send("{\"methodName\":\"getUnpairedBTDevices\",\"callbackId\":\"C\"}");
        // The taskId is a lower-case "b"; the assertions below still expect B to be skipped. The
        // cancel answers x1 and x2 are not checked.
        h.send("{\"methodName\":\"cancelTask\",\"callbackId\":\"x1\",\"taskId\":\"b\"}");
        h.send("{\"methodName\":\"cancelTask\",\"callbackId\":\"x2\",\"taskId\":\"A\"}");
        // Canceling the running task ends it with a fail answer without waiting for discovery to
        // finish.
        JSONObject answer = h.answer("A", 5000);
        assertEquals("fail", answer.getString("result"));

        // B is skipped: C starts and the next discovery end finishes C
        h.waitFor(adapter::isDiscovering, 5000);
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("ok", h.answer("C", 5000).getString("result"));
        // A task skipped while queued gets no answer at all, not even a fail.
        assertTrue(h.answers("B").isEmpty());
    }

}
