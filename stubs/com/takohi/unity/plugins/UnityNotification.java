// Stand-in for the outside notification plug-in (no registry serves it): the content that the Unity
// caller fills in.
package com.takohi.unity.plugins;

public class UnityNotification {
    final String title;
    final String message;

    public UnityNotification(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
