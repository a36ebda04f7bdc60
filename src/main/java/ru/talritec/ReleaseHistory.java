/*
 * Keeps release notes as a current release plus an array of bundled public releases, each with a
 * numeric code, a version string and a list of note texts. merge starts from the bundled entries,
 * lets downloaded entries replace bundled ones with the same code, and sorts the result by code,
 * newest first. all applies merge to PUBLIC. previousPublicRelease depends on that newest-first
 * order to find the nearest older release. notice attaches an extra message to one version string.
 */
package ru.talritec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ReleaseHistory {
    /**
     * CURRENT is also the first element of PUBLIC, so it shows in every merged list unless a
     * downloaded entry with code 1064 takes its place.
     */
    static final UpdateRelease CURRENT = new UpdateRelease(
            1064,
            "1.63",
            Arrays.asList(
                    "Возврат в сплит. В режиме «Оставить в фоне» окна сохраняются при выходе на рабочий стол. При возврате TalriTec восстанавливает раскладку с теми же окнами и пропорциями.",
                    "Последний запуск. «Повторить» открывает приложения в последнем порядке, с изменёнными пропорциями и временными заменами. Эту раскладку можно сохранить отдельным пресетом или выбрать для запуска при старте.",
                    "Пресеты. Компактные карточки показывают схему двух или трёх окон. Из карточки можно заменить недоступное приложение. В редакторе появилось подтверждение выхода при несохранённых изменениях.",
                    "Островок. Выбранная граница между окнами подсвечивается при переключении. В настройках можно посмотреть островок для двух и трёх окон.",
                    "Диагностика. Отчёт можно просмотреть на ГУ, сохранить в TXT или отправить разработчику. Номер для обращения выглядит как GS‑123."),
            "https://news.example/916",
            null);

    /**
     * Entries are written newest first, but merge sorts anyway, so the order of this array does
     * not change what all returns.
     */
    static final UpdateRelease[] PUBLIC = new UpdateRelease[]{
            CURRENT,
            new UpdateRelease(
                    1055,
                    "1.54",
                    Arrays.asList(
                            "Три приложения в одном пресете. Можно поставить три окна в ряд или оставить большое окно слева либо справа, а рядом разместить два поменьше.",
                            "Размеры окон. Потяните за ручку на границе, чтобы изменить пропорции в редакторе или прямо в запущенном сплите. В раскладке на три окна островок можно перенести на другую границу.",
                            "Боковые камеры. Левую и правую камеры можно выбрать для окон пресета. Например, открыть рядом навигатор и изображение с боковой камеры.",
                            "Видео в сплите. Исправлена работа с системными панелями при полноэкранном видео во вложенном приложении.",
                            "Вместе с GalaxyBar 1.71. В диспетчере задач бара видно название активного пресета. Можно вернуться в него или закрыть только пресет."),
                    "https://news.example/570",
                    null),
            new UpdateRelease(
                    1038,
                    "1.37",
                    Arrays.asList(
                            "Доработан запуск фоновой службы при включённом постоянном уведомлении и после загрузки ГУ."),
                    "https://news.example",
                    null),
            new UpdateRelease(
                    1037,
                    "1.36",
                    Arrays.asList(
                            "Быстрая замена приложений. Нажмите значок на островке и выберите приложение для левого или правого окна. Второе окно продолжит работать, а исходный пресет сохранится. Долгое нажатие добавляет приложение в избранное.",
                            "Два режима островка. Выберите «Плавающий» или «На разделителе». Второй вариант удерживает островок на стыке окон даже при скрытом разделителе.",
                            "Скругление обоих окон и выбор подложки в разделе «Экран».",
                            "Проверка обновлений, история релизов и кнопка «Пропустить релиз»."),
                    "https://news.example",
                    null),
            new UpdateRelease(
                    1030,
                    "1.29",
                    Arrays.asList(
                            "Ярлыки пресетов TalriTec можно добавлять в GalaxyBar и запускать выбранную пару приложений из верхней строки.",
                            "Для верхней системной панели доступны скрытие и прозрачность. Поведение можно задать для всех пресетов или отдельно для каждого.",
                            "Настраивается поведение при сворачивании: оставить разделение в фоне, освободить окна или закрыть их. При возврате разделение восстанавливается.",
                            "Настройки запуска и фоновой работы, резервные копии пресетов и параметров приложения."),
                    "https://news.example",
                    null),
            new UpdateRelease(
                    1013,
                    "1.12",
                    Arrays.asList(
                            "Запуск двух приложений на одном экране, создание и редактирование пресетов.",
                            "Настройка пропорций разделения и островок управления приложениями.",
                            "Светлая, тёмная и автоматическая тема, настройка масштаба интерфейса."),
                    "https://news.example",
                    null)
    };

    static String notice(UpdateRelease release) {
        // Matches on the version string, not the code, and no bundled entry has version 1.32, so
        // this message can only come from a downloaded release. Putting the literal first means a
        // null version gives null instead of throwing.
        if ("1.32".equals(release.version)) {
            return "Этот релиз можно смело пропустить: на работу разделения экрана и пресетов он не влияет.";
        }
        // Null means there is no extra message, so callers must check for it.
        return null;
    }

    static List<UpdateRelease> all(List<UpdateRelease> downloaded) {
        return merge(PUBLIC, downloaded);
    }

    static List<UpdateRelease> merge(UpdateRelease[] bundled, List<UpdateRelease> downloaded) {
        // Arrays.asList is fixed-size, so the copy into an ArrayList is needed for removeIf and
        // add below to work. The copy also leaves the bundled array unchanged.
        List<UpdateRelease> result = new ArrayList<>(Arrays.asList(bundled));
        for (UpdateRelease entry : downloaded) {
            // This removes any earlier entry with the same code, including one added from
            // downloaded, so if downloaded holds code 1055 twice, only the later one is kept. An
            // empty downloaded list leaves just the bundled entries.
            result.removeIf(previous -> previous.code == entry.code);
            result.add(entry);
        }
        // Sorts by code, descending, so 1064 comes before 1055. Long.compare avoids the overflow
        // that subtracting codes could cause.
        result.sort((a, b) -> Long.compare(b.code, a.code));
        return result;
    }

    /**
     * Expects the list sorted newest first, so the first code below the given one is the nearest
     * older release. For example, code 1050 against PUBLIC skips 1064 and 1055 and returns 1038,
     * version 1.37. For code 1013 or lower nothing is older, and the result is null.
     */
    static UpdateRelease previousPublicRelease(long code, List<UpdateRelease> sortedPublicReleases) {
        for (UpdateRelease release : sortedPublicReleases) {
            if (release.code < code) {
                return release;
            }
        }
        return null;
    }

}
