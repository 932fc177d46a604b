/*
 * Holds a startup notice with each text field trimmed and capped in length, plus the countdown
 * math used for the dialog's lock.
 */
package com.dorlanix.tftpatcher;

final class StartupNotice {
    static final StartupNotice NONE = new StartupNotice(false, "", "", "");
    static final long LOCK_DURATION_MS = 5_000L;

    final boolean enabled;
    final String title;
    final String content;
    final String contact;

    StartupNotice(boolean enabled, String title, String content, String contact) {
        this.title = clean(title, 160);
        this.content = clean(content, 6_000);
        this.contact = clean(contact, 300);
        // A notice whose content is blank after trimming is never enabled, whatever flag is
        // passed.
        this.enabled = enabled && !this.content.isEmpty();
    }

    String identity() {
        return title + "\n" + content + "\n" + contact;
    }

    private static String clean(String value, int limit) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.length() <= limit ? trimmed : trimmed.substring(0, limit);
    }

    /**
     * Rounds up to whole seconds. For example, 1500 ms left gives (1500+999)/1000 = 2. Once
     * unlockAt has passed, the result is 0.
     */
    static long secondsRemaining(long unlockAt, long now) {
        long remaining = Math.max(0L, unlockAt - now);
        return (remaining + 999L) / 1_000L;
    }
}
