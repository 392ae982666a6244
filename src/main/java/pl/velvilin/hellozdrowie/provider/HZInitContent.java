/*
 * Supplies two hard-coded sample challenge rows as ready-to-run SQL INSERT statements for the
 * challenges table, one per static method. Each method only returns a string and touches no state,
 * so they can be called in any order, and whoever runs the statements decides when the rows are
 * written. Neither statement names its columns, so every value is matched to the table purely by
 * position. Both rows share one layout: id, slug, web address, title, lead text, HTML body, asset
 * address, two numeric values, a run of small integers, a text label that repeats the number
 * before it, and two trailing integers.
 */
package pl.velvilin.hellozdrowie.provider;

public class HZInitContent {

    /**
     * Builds the row with id 39. Text values sit inside single-quoted SQL literals, so the double
     * quotes in the HTML only need Java escaping. A plain apostrophe added to any text would end
     * the literal early and break the statement, so it must be written as two apostrophes.
     */
    public static String insertExampleChallenges1() {
        return "INSERT INTO challenges VALUES " +
                "(39, " +
                "'naucz-sie-chodzic-duzo-chodzic', " +
                "'http://www.sample-portal.example/wyzwania/naucz-sie-chodzic-duzo-chodzic'," +
                "'Naucz się chodzić... dużo chodzić! ', " +
                "'Włącz chodzenie do swojego codziennego treningu. Pokażemy Ci, że to jest fajne!', " +
                "'<p>Ponad 100 lat temu Brytyjczyk Sir George Trevelyan zwykł mawiać: \"Mam dwóch lekarzy: moją lewą i prawą nogę\". Dzisiejsi specjaliści chórem przyznają mu rację.</p> " +
                "<p>Chodzenie to najbardziej naturalny wysiłek fizyczny dla człowieka. Nie wymaga żmudnych przygotowań, nakładów finansowych ani sprzętu. Jego cudowna prostota powinna już dawno wbić Cię w trampki, ale gdyby tak jeszcze nie było, to wiedz, że chodząc, ustabilizujesz ciśnienie krwi, dotlenisz organizm, obniżysz poziom złego cholesterolu, wzmocnisz mięśnie, spalisz kalorie, wspomożesz pracę serca i pozbędziesz się negatywnych emocji! Regularne intensywne spacery mają także moc odmładzającą.</p> " +
                "<p>Nieważne, czy masz akurat punkt, do którego chcesz dotrzeć, czy puścisz się na włóczęgę bez celu. Niech chodzenie będzie dla Ciebie dążeniem samym w sobie.</p> " +
                "<p>Jeśli zaś pragniesz codziennej porcji inspiracji i dodatkowych wrażeń, oto coś na pokuszenie - aplikacja <a href=\"http://walkandmore.pl/\" target=\"_blank\">Walk&amp;More</a>. Chodzisz, gdzie chcesz, a aplikacja przenosi Cię w najciekawsze zakątki Polski i świata. Przy okazji mierzy też przebyty dystans i prędkość.</p> " +
                "<p>Włącz i obudź w sobie prawdziwą chodzillę!</p>'," +
                "'file:///android_asset/example_challenge_39', " +
                "1373320800, " +
                "1375801011, " +
                "0, " +
                "1, " +
                "7, " +
                "'7 dni', " +
                "1, " +
                "0" +
                ");";
    }

    /**
     * Builds the row with id 40 with the same values in the same positions as the first method.
     * The leading space before INSERT is whitespace that SQL ignores, so this string runs the same
     * way as the first one.
     */
    public static String insertExampleChallenges2() {
        return " INSERT INTO challenges VALUES " +
                "(40, " +
                "'korzystaj-madrze-ze-slonca', " +
                "'http://www.sample-portal.example/wyzwania/korzystaj-madrze-ze-slonca'," +
                "'Korzystaj mądrze ze słońca', " +
                "'Słońce jest nam potrzebne, ale może też wyrządzić sporo krzywdy. Podejmij wyzwanie i naucz się czerpać z przebywania na słońcu wyłącznie korzyści!', " +
                "'<p>Sezon na opalanie trwa. Jednak wciąż słyszymy sprzeczne opinie zwolenników i przeciwników kąpieli słonecznych.</p> " +
                "<p>Słońce jest nam niezbędne, ponieważ to pod jego wpływem organizm może produkować witaminę D. Reguluje ona działanie systemu odpornościowego, wspomaga syntezę wapna oraz zapobiega wielu schorzeniom, w tym nowotworom.</p> " +
                "<p>Witamina D wytwarzana jest pod wpływem promieniowania UVB - czyli tego, które odpowiedzialne jest za piękną opaleniznę, ale też za poparzenia słoneczne. Jest jeszcze drugi rodzaj promieniowania - UVA, które może mieć fatalne skutki dla naszego zdrowia. Promienie te przenikają w głąb warstw skóry. Generują one agresywne molekuły, które mogą powodować zmiany w jądrze komórki i uszkodzenie struktury DNA. Im większa ilość takich uszkodzeń, tym większe ryzyko wystąpienia groźnych nowotworów skóry. Aby zaspokoić zapotrzebowanie na witaminę D, wystarczy już 15 minut ekspozycji na słońce dziennie. Nie musisz leżeć na plaży - wystarczy spacer. Najlepiej jednak wybrać miejsce oddalone od miejskiej dżungli - im więcej zanieczyszczeń w powietrzu, tym organizmowi trudniej przychodzi synteza witaminy D. Wzrasta za to szkodliwość promieniowania UVA.</p> " +
                "<p>Prawdą jest, że niedobór promieni słonecznych jest równie niebezpieczny, jak ich przedawkowanie.</p> " +
                "<p>Kluczem do bezpiecznego korzystania ze słońca jest znalezienie złotego środka. Podejmij nasze wyzwanie i dowiedz się, jak czerpać z przebywania na słońcu same korzyści.</p> " +
                "<p>Konsultacja: lek. Anna Nowak</p> " +
                "<p>Wyzwanie przygotowane we współpracy z:" +
                "<a href=\"http://www.wp.pl/\" target=\"_blank\">www.wp.pl</a>" +
                "&nbsp;&nbsp;&nbsp;&nbsp; " +
                "<a href=\"http://fitness.wp.pl/\" target=\"_blank\">fitness.wp.pl</a></p>'," +
                "'file:///android_asset/example_challenge_40', " +
                "1372716000, " +
                "1375864104, " +
                "0, " +
                "1, " +
                "7, " +
                "'7 dni', " +
                "1, " +
                "0" +
                ");";
    }

}
