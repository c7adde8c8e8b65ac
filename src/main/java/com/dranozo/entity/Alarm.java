package com.dranozo.entity;

/**
 * One reminder of a thing: an iCalendar TRIGGER text (e.g. "TRIGGER:-PT5M") and the sound to play.
 */
public class Alarm {
    private String trigger;
    private AlarmAction action;

    public Alarm(String trigger, AlarmAction action) {
        this.trigger = trigger;
        this.action = action;
    }

    public String getTrigger() {
        return trigger;
    }

    public AlarmAction getAction() {
        return action;
    }

    /**
     * The code is what "action#trigger" lists and the database store. NoAudio is the continuous
     * reminder without sound.
     */
    public enum AlarmAction {
        NoAudio(0), AudioShort(1), AudioLong(2), AudioMusic(3);

        private final int code;

        AlarmAction(int code) {
            this.code = code;
        }

        public int value() {
            return code;
        }

        public static AlarmAction valueOf(int code) {
            for (AlarmAction a : values()) {
                if (a.code == code) return a;
            }
            throw new IllegalArgumentException("unknown alarm action " + code);
        }
    }
}
