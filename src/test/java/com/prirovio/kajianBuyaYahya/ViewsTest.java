/*
 * Checks the app's own views and helpers under Robolectric: the email chooser intent, how the
 * aspect-ratio image view measures, the sliding panel's fade and saved visibility, the recycler
 * view that should lose its adapter once detached, and the decode format Glide is set up with.
 * Every test uses the activity built by the field initializer, and JUnit makes a new instance for
 * each test method. The measure helper wraps a fixed 600x400 drawable, so every expected size
 * follows from its 3:2 ratio.
 */
package com.prirovio.kajianBuyaYahya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * setup() takes the activity through create, start and resume, so views set as its content are
     * attached to a window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void emailOpensMailtoChooserFromTheCallersContext() {
        new Email26615().runIntent(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Started from an activity, the chooser must not carry FLAG_ACTIVITY_NEW_TASK.
        assertEquals(0, chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Uri equality compares the string form, so the data must be exactly "mailto:" followed by
        // the address resource.
        assertEquals(Uri.parse("mailto:" + activity.getString(R.string.Email26615_address)), mail.getData());
        assertEquals(activity.getString(R.string.Email26615_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.Email26615_text), mail.getStringExtra(Intent.EXTRA_TEXT));

        // Outside an activity the chooser needs a task of its own.
        Application app = RuntimeEnvironment.getApplication();
        new Email26615().runIntent(app);
        chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** A 600x400 image in a view with the given attributes, measured with the given specs. */
    private View measure(ViewGroup parent, String fit, String widthRatio, int widthSpec, int heightSpec) {
        // aspectFit takes flag-style values, and the tests pass "height", "width" or
        // "height|width".
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit);
        // The ratio and reference view are only set when a ratio is given; "@id/recycler" names
        // the id that the reference test gives the ancestor.
        if (widthRatio != null)
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, "@id/recycler");
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        view.setImageDrawable(image);
        // Added to the parent before measuring, so in the reference test the view with
        // R.id.recycler is already among its ancestors.
        parent.addView(view);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewSizesFromItsImage() {
        FrameLayout parent = new FrameLayout(activity);
        // AT_MOST 1000 leaves the fitted side free, well above the sizes expected.
        int loose = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // The exact 300 width fits the height to 300 * 400 / 600 = 200.
        assertEquals(200, measure(parent, "height", null, exactly(300), loose).getMeasuredHeight());
        // The exact 200 height fits the width to 200 * 600 / 400 = 300.
        assertEquals(300, measure(parent, "width", null, loose, exactly(200)).getMeasuredWidth());
        // In a 300x300 box, a 300 width gives a 200 height, which fits, while a 300 height would
        // need a 450 width, so the width stays 300.
        View both = measure(parent, "height|width", null, exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorCapsTheSize() {
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        // The reference is never measured or laid out, so its 400 px size exists only in these
        // layout params.
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        reference.addView(parent);
        // Half of the 400 px reference caps the width at 200, so the image fits in 200x133.
        View view = measure(parent, "height|width", "0.5", exactly(300), exactly(300));
        assertEquals(200, view.getMeasuredWidth());
        // 200 * 400 / 600 is 133.33, and the expected height is truncated to 133.
        assertEquals(133, view.getMeasuredHeight());
    }

    @Test
    public void slidingPanelFadesOutForItsDurationAndKeepsItsVisibility() {
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "1000").build());
        // saveHierarchyState only stores state for views that have an id.
        panel.setId(R.id.recycler);
        activity.setContentView(panel);
        long start = SystemClock.uptimeMillis();
        panel.setVisibility(View.GONE);
        // While the fade runs, the panel still reports VISIBLE.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Robolectric runs the fade frame by frame, moving the clock on by its whole duration.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
        // The clock must have moved on by at least the 1000 set in the duration attribute.
        assertTrue(SystemClock.uptimeMillis() - start >= 1000);

        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);
        panel.setVisibility(View.VISIBLE);
        // The restored state brings back GONE, even though the panel was just made visible.
        panel.restoreHierarchyState(state);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // With zero items, onCreateViewHolder is never called, so its null is never used.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        activity.setContentView(list);
        // Replacing the content view detaches the list from the window.
        activity.setContentView(new View(activity));
        assertNull(list.getAdapter());
    }

    @Test
    public void glideTakesTheModulesDecodeFormat() throws Exception {
        // Glide's own default is PREFER_RGB_565; only the manifest's module changes it.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        // getDecodeFormat is not public, so the test calls it through reflection.
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(activity)));
    }
}
