/*
 * Checks the Element, Page, Task and PageTag builders. It covers what fromBundle copies, what each
 * builder leaves unset or defaults, and which bad inputs make build or fromBundle throw, and with
 * which exception class.
 */
package com.kwai.kanas.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTypesTest {

    /**
     * Each builder picks the key it knows from this one bundle: Element takes the name, Page the
     * url and Task the content.
     */
    private static Bundle bundle() {
        Bundle bundle = new Bundle();
        bundle.putString("elementName", "buy_button");
        bundle.putString("pageUrl", "game://shop");
        bundle.putString("content", "{\"coins\":30}");
        return bundle;
    }

    @Test
    public void buildersTakeTheirFieldFromABundle() {
        Element element = Element.builder().fromBundle(bundle()).setElementId("e1").build();
        assertEquals("buy_button", element.getElementName());
        assertEquals("e1", element.getElementId());
        assertFalse(element.isClickable());

        Page page = Page.builder().setPageName("shop").fromBundle(bundle()).build();
        assertEquals("game://shop", page.getPageUrl());
        // No title was set, and it comes out as the page name. The index comes out as 1 without
        // being set.
        assertEquals("shop", page.getPageTitle());
        assertEquals(Integer.valueOf(1), page.getPageIndex());

        Task task = Task.builder().setAction("buy").fromBundle(bundle()).build();
        assertEquals("{\"coins\":30}", task.getContent());
        // The task type is 1 without being set, and the session id stays null.
        assertEquals(1, task.getTaskType());
        assertNull(task.getSessionId());

        PageTag tag = PageTag.builder().setTagKey("tab").setTagValue("gifts").build();
        assertEquals("tab", tag.getTagKey());
        assertNull(tag.getTagPriority());
    }

    /**
     * fail throws an AssertionError, which is not a RuntimeException, so a build that succeeds
     * escapes the catch and fails the test. The class check is exact, so a subclass of the
     * expected exception also fails.
     */
    private static void rejected(Class<? extends RuntimeException> with, Runnable build) {
        try {
            build.run();
            fail("built");
        } catch (RuntimeException e) {
            assertEquals(with, e.getClass());
        }
    }

    @Test
    public void buildersRejectEmptyNamesNegativeNumbersAndMissingFields() {
        // optional values may stay unset
        assertNull(Element.builder().setElementName("x").build().getElementId());
        // Unlike the page index and level below, a negative task status is kept as given.
        assertEquals(-3, Task.builder().setAction("a").setStatus(-3).build().getStatus());

        rejected(IllegalArgumentException.class, () -> Element.builder().setElementId("").build());
        rejected(IllegalArgumentException.class, () -> Task.builder().setAction("").build());
        // A missing action fails at build with IllegalStateException, while an empty one fails
        // with IllegalArgumentException.
        rejected(IllegalStateException.class, () -> Task.builder().build());
        rejected(IllegalStateException.class, () -> PageTag.builder().setTagKey("tab").build());
        rejected(IllegalArgumentException.class,
                () -> Page.builder().setPageName("shop").setPageUrl("u").setPageIndex(-1).build());
        rejected(IllegalArgumentException.class,
                () -> Page.builder().setPageName("shop").setPageUrl("u").setPageLevel(-1).build());
        // An empty page name is refused even with a url set.
        rejected(IllegalArgumentException.class, () -> Page.builder().setPageName("").setPageUrl("u").build());
        // no pageUrl in the bundle
        rejected(NullPointerException.class, () -> Page.builder().setPageName("shop").fromBundle(new Bundle()));
    }
}
