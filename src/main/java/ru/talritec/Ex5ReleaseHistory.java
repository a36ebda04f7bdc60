/*
 * Holds a fixed, built-in list of public release notes and combines it with a list obtained at run
 * time by passing both to ReleaseHistory.merge. Each entry pairs a numeric build code and a
 * version label with its notes, a channel link and the shared installer address.
 */
package ru.talritec;

import java.util.Arrays;
import java.util.List;

final class Ex5ReleaseHistory {
    static final String INSTALLER = "https://updates.example/split/";
    /**
     * Entries run from the newest build code to the oldest (1074, 7, 6), and all three pass
     * INSTALLER as their last argument.
     */
    static final UpdateRelease[] PUBLIC = {
        new UpdateRelease(1074L, "1.73", Arrays.asList(
            "«К сплиту» возвращает сохранённые окна из фона, поддерживает три размера и перетаскивание.",
            "«Последний запуск» повторяет фактическую раскладку.",
            "Обновлены карточки пресетов, настройки запуска и островка.",
            "В «О программе» появилась история релизов, а при первом запуске открывается «Что нового»."
        ), "https://t.me/ExampleChannel", INSTALLER),
        new UpdateRelease(7L, "0.05", Arrays.asList(
            "Три режима возврата после сворачивания: открыть сплит по ярлыку, продолжить вручную или оставить окна в фоне."
        ), "https://t.me/ExampleChannel", INSTALLER),
        new UpdateRelease(6L, "0.04", Arrays.asList(
            "Добавлен автозапуск помощника и исправлен повторный запуск пресета при открытии ярлыка."
        ), "https://t.me/ExampleChannel", INSTALLER)
    };

    /**
     * This method adds no filtering of its own; how overlapping or reordered entries between the
     * two lists are resolved is left to ReleaseHistory.merge.
     */
    static List<UpdateRelease> all(List<UpdateRelease> downloaded) {
        return ReleaseHistory.merge(PUBLIC, downloaded);
    }
}
