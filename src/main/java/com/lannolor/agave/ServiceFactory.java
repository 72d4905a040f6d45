/*
 * Provides one shared factory that hands out message, sink, SMS sender and player objects to
 * callers. The SMS senders and the player are built by loading a class by name, after first
 * probing for the platform API class that class depends on. On a device without that API,
 * ClassNotFoundException reaches the caller before the implementation class is loaded. Failures
 * while instantiating are only printed, and the factory method then returns null.
 */
package com.lannolor.agave;

import unnamed.ResourceLoader;

public final class ServiceFactory implements SmsApi {

    private static ServiceFactory instance = null;

    private ServiceFactory() {}


    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static ServiceFactory getInstance() {
        if(instance == null) {
            instance = new ServiceFactory();
        }
        return instance;
    }

    public final TextMessage2 createMessage(String s) {
        return new TextMessage2(s);
    }

    public final MessageSink createSink() {
        return new ResourceLoader();
    }

    /**
     * Type 1 selects the sender that needs the wireless messaging API, and type 2 selects the one
     * that needs the vendor SMS class. Any other value throws IllegalArgumentException. A
     * ClassNotFoundException from either probe passes straight through to the caller.
     */
    public final EventListener getSmsSender(int type) throws ClassNotFoundException {
        switch (type) {
            default:
                throw new IllegalArgumentException("wrong sms api");

            case 1:
                return createFirstSmsSender();

            case 2:
                return createSecondSmsSender();
        }
    }

    /**
     * Only tracks is used: type, sink and startIndex are ignored and the player gets no flags.
     */
    public final ItemList getPlayer(int type, String[] tracks, MessageSink sink, int startIndex) throws ClassNotFoundException {
        return createPlayer(tracks, 0);
    }


    private static EventListener createFirstSmsSender() throws ClassNotFoundException {
        // The loaded class is discarded: this call exists only to throw ClassNotFoundException
        // when the messaging API is absent, before the sender class is loaded.
        Class.forName("javax.wireless.messaging.MessageConnection");
        EventListener sms = null;
        Class cls = Class.forName("unnamed.SmsSender2");
        // If the class cannot be instantiated or accessed, the exception is printed and null is
        // returned, and getSmsSender passes that null on unchanged.
        try {
            sms = (EventListener) cls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return sms;
    }

    private static EventListener createSecondSmsSender() throws ClassNotFoundException {
        // Same probe pattern as createFirstSmsSender, here against the vendor SMS class.
        Class.forName("com.samsung.util.SMS");
        EventListener sms = null;
        Class cls = Class.forName("unnamed.SmsSender");
        try {
            sms = (EventListener) cls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return sms;
    }

    private static ItemList createPlayer(String[] tracks, int flags) throws ClassNotFoundException {
        // Probes for the media Player API before loading the player class, so a missing API
        // surfaces as ClassNotFoundException.
        Class.forName("javax.microedition.media.Player");
        ItemList player = null;
        Class cls = Class.forName("unnamed.SoundPlayer");
        try {
            player = (ItemList) cls.newInstance();
            // setTracks runs only if instantiation succeeded; on failure null is returned with no
            // items set.
            player.setTracks(tracks, flags);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return player;
    }
}
