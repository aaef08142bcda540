/*
 * Helpers for window tests that run work on the Swing event thread and wait for it from the test
 * thread. onEdt carries a result or exception back across the thread boundary. waitFor polls
 * through onEdt, and window uses waitFor to find a showing frame or dialog by title. find walks a
 * component tree and a frame's menus, click presses what find returns, closeAll disposes every
 * window, and field reads a private field by reflection.
 */
package cauldron.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Finds and drives the program's windows in window tests. */
final class Gui {
    private Gui() {}

    /**
     * The exception is caught inside the Runnable and rethrown here with its own type. Otherwise
     * invokeAndWait would wrap it, and a Runnable cannot throw checked exceptions at all. A call
     * that returns null gives null.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { result.set(call.call()); } catch (Exception e) { failure.set(e); }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    /**
     * The condition is tested before the deadline, so one that holds at once returns without
     * sleeping. It is polled every 50 ms for up to 30 seconds, and each poll reads component state
     * on the event thread.
     */
    static void waitFor(BooleanSupplier condition, String what) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; !onEdt(condition::getAsBoolean); Thread.sleep(50))
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
    }

    /** The showing window with this title, waiting for it to open. */
    static Window window(String title) throws Exception {
        // Each match overwrites the last, so when several showing windows share the title, the
        // last one in getWindows order is returned. Windows that are neither a Frame nor a Dialog
        // get a null title and never match.
        AtomicReference<Window> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window window : Window.getWindows())
                if (window.isShowing() && title.equals(window instanceof Frame ? ((Frame) window).getTitle()
                        : window instanceof Dialog ? ((Dialog) window).getTitle() : null)) found.set(window);
            return found.get() != null;
        }, "window " + title);
        return found.get();
    }

    /**
     * This is a depth-first search that checks a component before its children, so a matching
     * container wins over anything inside it. Menus are searched only for a JFrame and only after
     * the whole component tree. Only items directly inside a top-level menu's popup are reached.
     * The method returns null when nothing matches.
     */
    static <T extends Component> T find(Container container, Class<T> type, Predicate<T> wanted) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && wanted.test(type.cast(child))) return type.cast(child);
            if (child instanceof Container) {
                T inner = find((Container) child, type, wanted);
                if (inner != null) return inner;
            }
        }
        if (container instanceof javax.swing.JFrame && ((javax.swing.JFrame) container).getJMenuBar() != null)
            for (javax.swing.MenuElement menu : ((javax.swing.JFrame) container).getJMenuBar().getSubElements())
                for (javax.swing.MenuElement popup : menu.getSubElements())
                    for (javax.swing.MenuElement item : popup.getSubElements())
                        if (type.isInstance(item) && wanted.test(type.cast(item))) return type.cast(item);
        return null;
    }

    /** Presses the button or menu item with this text later on the event thread, so a modal dialog it opens does not block the test. */
    static void click(Container container, String text) throws Exception {
        // The text must equal getText exactly. The lookup runs on the event thread, but the click
        // is only queued.
        AbstractButton button = onEdt(() -> find(container, AbstractButton.class, candidate -> text.equals(candidate.getText())));
        if (button == null) throw new AssertionError("No button " + text);
        SwingUtilities.invokeLater(button::doClick);
    }

    static void closeAll() throws Exception {
        onEdt(() -> {
            // Closed windows are disposed too. The null return only satisfies Callable.
            for (Window window : Window.getWindows()) window.dispose();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass
        // fails with NoSuchFieldException. The cast is unchecked, so a wrong T fails later, at the
        // caller's assignment.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
