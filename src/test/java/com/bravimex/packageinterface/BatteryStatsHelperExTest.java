/*
 * Tests BatteryStatsHelperEx's conversion of the platform helper's usage list into ConsumeItems,
 * and ConsumeItem's percent arithmetic on its shared static totals. BatteryStats and
 * BatteryStats.Uid are abstract, so platformObject writes a subclass of each with ASM. The first
 * test injects those fakes and hand-made sippers into the helper's private mStatsHelper.
 */
package com.bravimex.packageinterface;

import static org.junit.Assert.assertEquals;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.IRETURN;
import static org.objectweb.asm.Opcodes.RETURN;
import static org.objectweb.asm.Opcodes.V1_8;

import android.content.Context;
import android.os.BatteryStats;
import android.os.Process;
import android.os.UserManager;

import com.android.internal.os.BatterySipper;
import com.android.internal.os.BatterySipper.DrainType;
import com.android.internal.os.BatteryStatsHelper;
import com.bravimex.fmradio.R;
import com.bravimex.fmradio.RadioTestBase;

import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.Map;

public class BatteryStatsHelperExTest extends RadioTestBase {

    /** A subclass of the platform's abstract base whose one int method returns value. */
    private static <T> T platformObject(Class<T> base, String method, String desc, int value)
            throws Exception {
        String superName = base.getName().replace('.', '/');
        // COMPUTE_MAXS fills in the stack and locals that visitMaxs(0, 0) leaves open; the bodies
        // are straight-line, so no stack map frames are needed.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // The generated class must sit in this test's package, since Lookup.defineClass defines
        // classes in the lookup class's package and rejects other names; a second call with the
        // same base in one class loader would repeat the name and fail.
        writer.visit(V1_8, ACC_PUBLIC, "com/bravimex/packageinterface/Fake"
                + base.getSimpleName(), null, superName, null);
        MethodVisitor init = writer.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(ALOAD, 0);
        init.visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V", false);
        init.visitInsn(RETURN);
        init.visitMaxs(0, 0);
        MethodVisitor get = writer.visitMethod(ACC_PUBLIC, method, desc, null, null);
        // IRETURN returns an int, so desc must end in I; abstract methods left out throw
        // AbstractMethodError if the code under test calls them.
        get.visitLdcInsn(value);
        get.visitInsn(IRETURN);
        get.visitMaxs(0, 0);
        Class<?> type = MethodHandles.lookup().defineClass(writer.toByteArray());
        return base.cast(type.getConstructor().newInstance());
    }

    private static BatterySipper sipper(DrainType type, BatteryStats.Uid uid, double mah) {
        return new BatterySipper(type, uid, mah);
    }

    @Test
    public void usageListGivesEachConsumerItsShareAndLabel() throws Exception {
        int idle = R.string.btn_ok, cell = R.string.btn_cancel, wifi = R.string.discard_txt;
        int screen = R.string.empty_list, media = R.string.fm_timeout;
        new BatteryEntryEx(app).setRes(null, new BatteryEntryRes(idle, 0, cell, 0, 0, 0, wifi, 0,
                0, 0, screen, R.drawable.ic_favourite, 0, 0, 0, 0, 0, 0, media, 0, 0, 0));
        BatteryStatsHelperEx helper = new BatteryStatsHelperEx(app);
        helper.build(false);
        // Stats and sippers are set after build, on the helper that build made, so getUsageList
        // works on them.
        Field field = BatteryStatsHelperEx.class.getDeclaredField("mStatsHelper");
        field.setAccessible(true);
        BatteryStatsHelper stats = (BatteryStatsHelper) field.get(helper);
        stats.setStats(platformObject(BatteryStats.class, "getDischargeAmount", "(I)I", 40));
        BatteryStats.Uid mediaUid = platformObject(BatteryStats.Uid.class, "getUid", "()I",
                Process.MEDIA_UID);
        // Total 100 mAh, largest 50, discharge 40. Screen gives 50/100*40 = 20 of total and
        // 50/50*100 = 100 of max. Wifi gives 8 and 40, idle 2 and 10, and media 10 and 50. The
        // zero-power cell sipper gets no item, hence 4.
        stats.getUsageList().add(sipper(DrainType.WIFI, null, 20));
        stats.getUsageList().add(sipper(DrainType.SCREEN, null, 50));
        stats.getUsageList().add(sipper(DrainType.CELL, null, 0));
        stats.getUsageList().add(sipper(DrainType.APP, mediaUid, 25));
        stats.getUsageList().add(sipper(DrainType.IDLE, null, 5));

        Map<String, ConsumeItem> items = helper.getUsageList(
                (UserManager) app.getSystemService(Context.USER_SERVICE), null);

        assertEquals(4, items.size());
        check(items.get(app.getString(screen)), screen, 20, 100);
        check(items.get(app.getString(wifi)), wifi, 8, 40);
        check(items.get(app.getString(idle)), idle, 2, 10);
        check(items.get(String.valueOf(Process.MEDIA_UID)), media, 10, 50);
    }

    private void check(ConsumeItem item, int label, double ofTotal, double ofMax) {
        assertEquals(app.getString(label), item.mTitle);
        assertEquals(ofTotal, item.mPercentOfTotal, 1e-9);
        assertEquals(ofMax, item.mPercentOfMax, 1e-9);
    }

    @Test
    public void percentOfComputedAndOfWakeLockAreFlooredAndKeptOnZeroTotal() {
        ConsumeItem big = new ConsumeItem("a", null, DrainType.APP, null, null, 0, 0, "a", null,
                50, 30);
        ConsumeItem tiny = new ConsumeItem("b", null, DrainType.APP, null, null, 0, 0, "b", null,
                0.001, 0);
        // The totals are static and shared by every item, so each test sets them itself; with both
        // at zero and nothing computed yet, the result is 0.
        ConsumeItem.mComputedPower = 0;
        ConsumeItem.mWakeLockTimeSum = 0;
        assertEquals(0, big.calculatePercentOfComputed(), 0);
        assertEquals(0, big.calculatePercentOfWakeLock(), 0);

        ConsumeItem.mComputedPower = 200;
        ConsumeItem.mWakeLockTimeSum = 120;
        // 50 of 200 and 30 of 120 both give 25 percent; the tiny item's 0.0005 and 0 are raised to
        // the 0.01 floor.
        assertEquals(25, big.calculatePercentOfComputed(), 1e-9);
        assertEquals(25, big.calculatePercentOfWakeLock(), 1e-9);
        assertEquals(0.01, tiny.calculatePercentOfComputed(), 1e-12);
        assertEquals(0.01, tiny.calculatePercentOfWakeLock(), 1e-12);

        ConsumeItem.mComputedPower = 0;
        ConsumeItem.mWakeLockTimeSum = 0;
        // With the totals back at zero, each item keeps the last percentage it computed instead of
        // dividing by zero.
        assertEquals(25, big.calculatePercentOfComputed(), 1e-9);
        assertEquals(25, big.calculatePercentOfWakeLock(), 1e-9);
    }
}
