/*
 * Holds event payloads as static nested classes: a Status outcome for login, logout, token and
 * training results, module refresh progress and failure, count and message refreshes, and several
 * empty marker events. Each class stores only what its constructor or setter receives and returns
 * it unchanged; none checks, copies or combines values.
 */
package com.branoro.common.constans;

import com.branoro.model.GalleryInfo;
import com.branoro.model.ModuleInfo;
import com.branoro.model.SessionInfo;
import com.branoro.rest.result.PersonCountResult;
import com.branoro.rest.result.TaskCountResult;

import org.json.JSONObject;

import java.util.List;

/**
 * EventBus event types of the app core. Subscribers tell them apart by class.
 */
public class MdEvent {

    /**
     * The two outcomes shared by the result events.
     */
    public enum Status {
        Success, Fail
    }

    public static class LoginEvent {
        private Status state;

        public LoginEvent(Status state) {
            this.state = state;
        }

        public Status getState() {
            return state;
        }
    }

    public static class LogoutEvent {
        private Status state;
        private String userName;

        /**
         * This constructor leaves userName null, so getUserName returns null for such events.
         */
        public LogoutEvent(Status state) {
            this.state = state;
        }

        public LogoutEvent(Status state, String userName) {
            this.state = state;
            this.userName = userName;
        }

        public Status getState() {
            return state;
        }

        public String getUserName() {
            return userName;
        }
    }

    public static class UpdateSsotokenEvent {
        private String userName;
        private String ssotoken;

        /**
         * The user name and token are held as given.
         */
        public UpdateSsotokenEvent(String userName, String ssotoken) {
            this.userName = userName;
            this.ssotoken = ssotoken;
        }

        public String getUserName() {
            return userName;
        }

        public String getSsotoken() {
            return ssotoken;
        }
    }

    /**
     * The token and training events carry only an outcome, read through getStatus rather than the
     * getState of the login and logout events.
     */
    public static class TelbevoTokenEvent {
        private Status status;

        public TelbevoTokenEvent(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public static class FaceTrainEvent {
        private Status status;

        public FaceTrainEvent(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public static class VoiceTrainEvent {
        private Status status;

        public VoiceTrainEvent(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public static class GestureTrainEvent {
        private Status status;

        public GestureTrainEvent(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public static class RefreshModuleChangeEvent {
        private ModuleInfo module;

        /**
         * This constructor leaves module null, so subscribers get a null module.
         */
        public RefreshModuleChangeEvent() {
        }

        public RefreshModuleChangeEvent(ModuleInfo module) {
            this.module = module;
        }

        public ModuleInfo getModule() {
            return module;
        }
    }

    /**
     * No fields: the class itself is the message, as for the other empty events.
     */
    public static class RefreshModuleLoadEvent {
    }

    public static class RefreshModuleFailEvent {
        private ModuleInfo module;

        public RefreshModuleFailEvent(ModuleInfo module) {
            this.module = module;
        }

        public ModuleInfo getModule() {
            return module;
        }
    }

    public static class RefreshModuleProgressEvent {
        private ModuleInfo module;
        private int progress;

        /**
         * Progress is stored as given; no range is enforced here.
         */
        public RefreshModuleProgressEvent(ModuleInfo module, int progress) {
            this.module = module;
            this.progress = progress;
        }

        public ModuleInfo getModule() {
            return module;
        }

        public int getProgress() {
            return progress;
        }
    }

    public static class FilterModuleServiceEvent {
    }

    /**
     * Built with no arguments, so result stays null until setResult is called before posting.
     */
    public static class RefreshTaskCountEvent {
        private TaskCountResult result;

        public TaskCountResult getResult() {
            return result;
        }

        public void setResult(TaskCountResult result) {
            this.result = result;
        }
    }

    public static class RefreshPersonCountEvent {
        private PersonCountResult result;

        public PersonCountResult getResult() {
            return result;
        }

        public void setResult(PersonCountResult result) {
            this.result = result;
        }
    }

    public static class RefreshWorkCountEvent {
        private int unRead;

        public RefreshWorkCountEvent(int unRead) {
            this.unRead = unRead;
        }

        public int getUnRead() {
            return unRead;
        }
    }

    public static class RefreshMessageEvent {
        private List<SessionInfo> list;

        /**
         * Keeps the caller's list itself, so later changes to it are seen by subscribers.
         */
        public RefreshMessageEvent(List<SessionInfo> list) {
            this.list = list;
        }

        public List<SessionInfo> getList() {
            return list;
        }
    }

    public static class RefreshLanguageEvent {
    }

    public static class RefreshThemeEvent {
    }

    public static class LanguageChangedEvent {
    }

    public static class SupplierOrgEvent {
    }

    public static class QuitGroupEvent {
        private String jid;

        /**
         * The jid is held as given, unchecked.
         */
        public QuitGroupEvent(String jid) {
            this.jid = jid;
        }

        public String getJid() {
            return jid;
        }
    }

    public static class MessageClearEvent {
        private String jid;

        public MessageClearEvent(String jid) {
            this.jid = jid;
        }

        public String getJid() {
            return jid;
        }
    }

    /**
     * The gallery stays null until setGallery is called.
     */
    public static class GalleryEvent {
        private GalleryInfo gallery;

        public GalleryInfo getGallery() {
            return gallery;
        }

        public void setGallery(GalleryInfo gallery) {
            this.gallery = gallery;
        }
    }

    public static class MeetingCreateEvent {
        /**
         * The date is held as a string, not parsed or checked.
         */
        private String date;

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
    }

    public static class UpdatingMapLocationEvent {
        private JSONObject jsonObject;

        /**
         * Holds the caller's JSONObject itself, not a copy.
         */
        public UpdatingMapLocationEvent(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        public JSONObject getJsonObject() {
            return jsonObject;
        }
    }

    public static class SlidingMenuPercentEvent {
        private float percentOpen;

        /**
         * Stored as given; nothing here keeps the value within any range.
         */
        public SlidingMenuPercentEvent(float percentOpen) {
            this.percentOpen = percentOpen;
        }

        public float getPercentOpen() {
            return percentOpen;
        }
    }
}
