/*
 * Holds a fixed, ascending list of beta builds, each with a topic and a note, and turns them into
 * UpdateRelease summaries for builds missing from the published list. A summary gathers the notes
 * of every beta after the previous public release, up to and including the target. Only the latest
 * note per topic is kept. installed() gives that summary for the running build, and through()
 * gives one for each unpublished beta at or below it, newest first.
 */
package ru.talritec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Immutable beta version notes bundled before the public changelog begins. */
final class BetaReleaseHistory {
    /**
     * Must stay in ascending code order, because summary() stops at the first code above its
     * target. A repeated topic lets a later note replace an earlier one.
     */
    private static final Entry[] ENTRIES = {
            new Entry(1065, "1.64", "return",
                    "Кнопка «К сплиту» возвращает открытые окна из фона. "
                            + "Её можно перетащить долгим нажатием, а переключатель находится в настройках запуска."),
            new Entry(1066, "1.65", "appearance",
                    "Кнопка «К сплиту» использует иконку TalriTec "
                            + "и плавно появляется при сворачивании."),
            new Entry(1067, "1.66", "appearance",
                    "У кнопки «К сплиту» три размера. Средний выбран по умолчанию. "
                            + "При смене размера кнопка показывается на три секунды. "
                            + "Она плавно появляется и слегка меняется в размере, пока видна."),
            new Entry(1068, "1.67", "settings",
                    "Настройки запуска и фоновой работы собраны на одной странице "
                            + "и разделены на отдельные карточки."),
            new Entry(1069, "1.68", "notification",
                    "Пояснение к постоянному уведомлению объясняет, "
                            + "как оно помогает TalriTec оставаться в памяти при свёрнутом сплите."),
            new Entry(1070, "1.69", "settings",
                    "Настройки запуска и фоновой работы собраны на одной странице. "
                            + "Оптимизация батареи и постоянное уведомление находятся в одной карточке. "
                            + "Настройки островка разделены на четыре карточки."),
            new Entry(1071, "1.70", "history",
                    "При первом запуске каждой беты окно «Что нового» показывает "
                            + "изменения после публичного релиза. Эти изменения также доступны в истории версий."),
            new Entry(1072, "1.71", "battery",
                    "В настройках фоновой работы включённая оптимизация батареи подсвечивается красным. "
                            + "Рядом с заголовком есть подсказка, а кнопка настроек Android стала компактнее."),
            new Entry(1073, "1.72", "summary",
                    "Мелкие графические правки."),
            new Entry(1074, "1.73", "summary",
                    "Мелкие графические правки.")
    };

    static UpdateRelease installed(long installedCode, List<UpdateRelease> publicReleases) {
        // Null when the installed build is published or is not one of the listed betas, for
        // example 1080.
        if (isPublic(installedCode, publicReleases)) return null;
        for (Entry entry : ENTRIES) {
            if (entry.code == installedCode) return summary(entry, publicReleases);
        }
        return null;
    }

    static List<UpdateRelease> through(long installedCode, List<UpdateRelease> publicReleases) {
        List<UpdateRelease> result = new ArrayList<>();
        // Walks backwards so results come newest first. Betas that later appear in the public list
        // are left out.
        for (int i = ENTRIES.length - 1; i >= 0; i--) {
            Entry entry = ENTRIES[i];
            if (entry.code <= installedCode && !isPublic(entry.code, publicReleases)) {
                result.add(summary(entry, publicReleases));
            }
        }
        return result;
    }

    private static boolean isPublic(long code, List<UpdateRelease> publicReleases) {
        for (UpdateRelease release : publicReleases) if (release.code == code) return true;
        return false;
    }

    /**
     * LinkedHashMap keeps a topic where it was first inserted even when its note is replaced, and
     * a summary entry clears every topic except return. With no earlier public release and target
     * 1074, the map reaches return, appearance, settings, notification, history, battery. 1073
     * reduces it to return plus summary, and 1074 clears and re-adds summary, leaving two notes.
     * For target 1070 it gives return, appearance (1067's note), settings (1070's note) and
     * notification.
     */
    private static UpdateRelease summary(Entry target, List<UpdateRelease> publicReleases) {
        UpdateRelease previous = ReleaseHistory.previousPublicRelease(target.code, publicReleases);
        // A threshold of 0 includes every entry from the first.
        long sincePublic = previous == null ? 0L : previous.code;
        Map<String, String> topics = new LinkedHashMap<>();
        for (Entry entry : ENTRIES) {
            if (entry.code > target.code) break;
            if (entry.code > sincePublic) {
                if ("summary".equals(entry.topic))
                    topics.keySet().removeIf(key -> !"return".equals(key));
                topics.put(entry.topic, entry.note);
            }
        }
        // Copies the map values into a new list, newest note last per insertion order.
        return new UpdateRelease(target.code, target.version,
                new ArrayList<>(topics.values()), null, null);
    }

    private static final class Entry {
        final long code;
        final String version;
        final String topic;
        final String note;

        Entry(long code, String version, String topic, String note) {
            this.code = code;
            this.version = version;
            this.topic = topic;
            this.note = note;
        }
    }
}
