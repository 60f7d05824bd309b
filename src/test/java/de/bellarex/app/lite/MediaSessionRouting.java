/*
 * Pairs two Robolectric shadows that a test turns on through @Config. SessionShadow records every
 * MediaSession built while it is active in a shared static list. ControllerShadow looks in that
 * list for the session whose token matches its controller. It then calls that session's private
 * dispatchMediaButton by reflection.
 */
package de.bellarex.app.lite;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The part of Android's media session service that Robolectric leaves out: a media button event
 * that a MediaController dispatches reaches the session it controls, as the system delivers it.
 */
final class MediaSessionRouting {
    /**
     * Newest session first, because each one is added at index 0, so when several sessions match,
     * the most recently built one receives the event.
     */
    private static final List<MediaSession> sessions = new ArrayList<>();

    private MediaSessionRouting() {
    }

    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        @RealObject private MediaSession session;

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            // @Direct makes the reflector run the framework's own constructor and bypass this
            // shadow, so the session is fully built, token included, before it is recorded.
            reflector(SessionReflector.class, session).__constructor__(context, tag, sessionInfo);
            sessions.add(0, session);
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void __constructor__(Context context, String tag, Bundle sessionInfo);
    }

    @Implements(MediaController.class)
    public static class ControllerShadow extends ShadowMediaController {
        @RealObject private MediaController controller;

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) throws ReflectiveOperationException {
            for (MediaSession session : sessions) {
                if (session.getSessionToken().equals(controller.getSessionToken())) {
                    // dispatchMediaButton is private, hence getDeclaredMethod and setAccessible.
                    // The caller info names the controller's package with this process's pid and
                    // uid, and the key event travels as EXTRA_KEY_EVENT of an ACTION_MEDIA_BUTTON
                    // intent.
                    Method dispatch = MediaSession.class.getDeclaredMethod("dispatchMediaButton", RemoteUserInfo.class, Intent.class);
                    dispatch.setAccessible(true);
                    dispatch.invoke(session, new RemoteUserInfo(controller.getPackageName(), Process.myPid(), Process.myUid()),
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent));
                    return true;
                }
            }
            // Reached when no recorded session carries the controller's token, so the event went
            // nowhere.
            return false;
        }
    }
}
