/*
 * Holds the texts of the team notification. The title and description come from the team fields
 * when teamTitle is set; otherwise they come from the fixed title and defaultDescription.
 */
package com.torlatra.atorrent;

class NotifyMessage {
    String defaultDescription;
    String teamTitle;
    String teamDescription;
    String messageText;
    String extraText;

    public String getTitle() {
        if (hasTeamMessage()) {
            return teamTitle;
        }
        return defaultTitle();
    }

    public String getMessageText() {
        return messageText;
    }

    public String getDescription() {
        if (hasTeamMessage()) {
            return teamDescription;
        }
        return defaultDescription;
    }

    static String defaultTitle() {
        return "Team Message";
    }

    /**
     * Only teamTitle decides this, so a set title with a null teamDescription still yields a null
     * description.
     */
    public boolean hasTeamMessage() {
        return teamTitle != null;
    }

    String notifyTitle;
}
