package com.veldevia.tools;

import com.veldevia.model.CourseEntityInfo;
import com.veldevia.type.ModifyPasswordType;

/**
 * EventBus events of the out package: card bound, pay password change steps, closing the home
 * screens at logout, and the course download progress (the item carries its state in extra).
 */
public class OutEvent {

    public static class BindCardEvent<T> {
        private T result;

        public BindCardEvent(T result) {
            this.result = result;
        }

        public T getResult() {
            return result;
        }
    }

    public static class ModifyPasswordEvent {
        private ModifyPasswordType type;

        public ModifyPasswordEvent(ModifyPasswordType type) {
            this.type = type;
        }

        public ModifyPasswordType getType() {
            return type;
        }
    }

    public static class FinishMainEvent {
    }

    public static class DownLoadingEvent {
        private CourseEntityInfo item;

        public DownLoadingEvent(CourseEntityInfo item) {
            this.item = item;
        }

        public CourseEntityInfo getItem() {
            return item;
        }
    }

    public static class DownDoneEvent {
        private CourseEntityInfo item;

        public DownDoneEvent(CourseEntityInfo item) {
            this.item = item;
        }

        public CourseEntityInfo getItem() {
            return item;
        }
    }

    public static class DownPauseEvent {
        private CourseEntityInfo item;

        public DownPauseEvent(CourseEntityInfo item) {
            this.item = item;
        }

        public CourseEntityInfo getItem() {
            return item;
        }
    }
}
