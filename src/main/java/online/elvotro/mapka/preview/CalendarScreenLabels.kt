@file:Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")

package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by CalendarScreen.kt.
internal object CalendarScreenLabels {
    /**
     * Each lambda is created once and held in this object, so every use gets the same instance.
     * Compose can then see the content slot as unchanged and skip it on recomposition, which a new
     * lambda built at each call site would prevent.
     */
    val `lambda$_1882623082`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0440\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435")
    }

    val `lambda$_1266325185`: @Composable RowScope.() -> Unit = {
        Text("\u041a \u043a\u0430\u043b\u0435\u043d\u0434\u0430\u0440\u044e")
    }

    val `lambda$639646887`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u043e\u0431\u044b\u0442\u0438\u0435")
    }

    val `lambda$806540918`: @Composable RowScope.() -> Unit = {
        Text("\u0411\u043e\u043b\u0435\u0435 \u043d\u043e\u0432\u044b\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f")
    }

    val `lambda$482532535`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u0442\u0438\u0442\u044c \u043f\u043e\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0435 \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u043c\u0438")
    }

    val `lambda$251892698`: @Composable RowScope.() -> Unit = {
        Text("\u0421\u043e\u0437\u0434\u0430\u0442\u044c")
    }

    val `lambda$2007813082`: @Composable RowScope.() -> Unit = {
        Text("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u0438 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438")
    }

    val `lambda$_139660235`: @Composable RowScope.() -> Unit = {
        Text("\u041c\u043e\u0434\u0435\u0440\u0430\u0446\u0438\u044f")
    }

    val `lambda$928852739`: @Composable RowScope.() -> Unit = {
        Text("\u0412\u043e\u0439\u0442\u0438 \u0434\u043b\u044f \u043f\u043b\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f \u0438 \u0437\u0430\u043f\u0438\u0441\u0438")
    }

    /**
     * Icon-only content with no Text, unlike most entries here. The string is passed to HomeIcon
     * unchanged.
     */
    val backIcon: @Composable RowScope.() -> Unit = {
        HomeIcon("back")
    }

    /**
     * Same shape as the entry above, differing only in the argument given to HomeIcon.
     */
    val nextIcon: @Composable RowScope.() -> Unit = {
        HomeIcon("next")
    }

    val `lambda$1822898727`: @Composable RowScope.() -> Unit = {
        Text("\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0435\u0449\u0451 \u0441\u043e\u0431\u044b\u0442\u0438\u044f \u043c\u0435\u0441\u044f\u0446\u0430")
    }

    val `lambda$1372629087`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c")
    }

    /**
     * Its escaped text is that of `lambda$_1266325185` with two more characters in front. The two
     * are separate instances, so changing one does not change the other.
     */
    val `lambda$1991626862`: @Composable RowScope.() -> Unit = {
        Text("\u2190 \u041a \u043a\u0430\u043b\u0435\u043d\u0434\u0430\u0440\u044e")
    }

    val `lambda$_1307236542`: @Composable RowScope.() -> Unit = {
        Text("\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u043c\u0435\u0441\u0442\u043e \u043d\u0430 \u043a\u0430\u0440\u0442\u0435")
    }

    val `lambda$_1327232921`: @Composable RowScope.() -> Unit = {
        Text("\u041f\u043e\u0434\u0430\u0442\u044c \u0437\u0430\u044f\u0432\u043a\u0443 \u00b7 \u043e\u0434\u043d\u043e \u043c\u0435\u0441\u0442\u043e")
    }

    val `lambda$1809094841`: @Composable RowScope.() -> Unit = {
        Text("\u0421\u043e\u0433\u043b\u0430\u0441\u0435\u043d \u0441 \u043d\u043e\u0432\u044b\u043c\u0438 \u0434\u0430\u0442\u043e\u0439 \u0438 \u043c\u0435\u0441\u0442\u043e\u043c")
    }

    val `lambda$_65719062`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0443\u0447\u0430\u0441\u0442\u0438\u0435")
    }

    val `lambda$_158457311`: @Composable RowScope.() -> Unit = {
        Text("\u0412\u043e\u0439\u0442\u0438, \u0447\u0442\u043e\u0431\u044b \u0437\u0430\u043f\u0438\u0441\u0430\u0442\u044c\u0441\u044f")
    }

    val `lambda$_823777643`: @Composable RowScope.() -> Unit = {
        Text("\u0420\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u0442\u044c")
    }

    val `lambda$550592149`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043d\u0430 \u043f\u0443\u0431\u043b\u0438\u0447\u043d\u0443\u044e \u043c\u043e\u0434\u0435\u0440\u0430\u0446\u0438\u044e")
    }

    val `lambda$_1327811396`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043e\u0437\u0432\u0430\u0442\u044c \u043f\u0440\u043e\u0435\u043a\u0442 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0439")
    }

    val `lambda$_977692639`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u043e\u0431\u044b\u0442\u0438\u0435")
    }

    val `lambda$862697740`: @Composable RowScope.() -> Unit = {
        Text("\u0414\u043e\u0441\u0442\u0443\u043f, \u0437\u0430\u043a\u0440\u044b\u0442\u044b\u0435 \u043f\u043e\u043b\u044f \u0438 \u043e\u0440\u0433\u0430\u043d\u0438\u0437\u0430\u0442\u043e\u0440\u044b")
    }

    val `lambda$97029434`: @Composable RowScope.() -> Unit = {
        Text("\u0417\u0430\u044f\u0432\u043a\u0438 \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u043e\u0432")
    }

    val `lambda$_898152646`: @Composable RowScope.() -> Unit = {
        Text("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c \u043c\u0435\u0441\u0442\u043e")
    }

    val `lambda$_1491070674`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043a\u043b\u043e\u043d\u0438\u0442\u044c \u0437\u0430\u044f\u0432\u043a\u0443")
    }

    /**
     * Same escaped text as `lambda$_65719062`, but a separate instance. Editing one leaves the
     * other unchanged, so both must be edited to keep them alike.
     */
    val `lambda$_214990569`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0443\u0447\u0430\u0441\u0442\u0438\u0435")
    }

    val `lambda$1783122137`: @Composable RowScope.() -> Unit = {
        Text("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0435 \u0437\u0430\u044f\u0432\u043a\u0438")
    }

    val `lambda$_2107031490`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0434\u043e\u0431\u0440\u0438\u0442\u044c \u044d\u0442\u0443 \u0440\u0435\u0434\u0430\u043a\u0446\u0438\u044e")
    }

    /**
     * This is the first entry here without a RowScope receiver, so it cannot be passed where the
     * RowScope entries above go, nor can they go where it goes.
     */
    val `lambda$2071870656`: @Composable () -> Unit = {
        Text("\u041f\u0440\u0438\u0447\u0438\u043d\u0430 \u0432\u043e\u0437\u0432\u0440\u0430\u0442\u0430")
    }

    /**
     * From here the entries take a RowScope receiver again, up to `lambda$949224019`.
     */
    val `lambda$1132082482`: @Composable RowScope.() -> Unit = {
        Text("\u0412\u0435\u0440\u043d\u0443\u0442\u044c \u043e\u0440\u0433\u0430\u043d\u0438\u0437\u0430\u0442\u043e\u0440\u0443")
    }

    val `lambda$_1904509659`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u043a\u0430\u0440\u0442\u043e\u0447\u043a\u0443")
    }

    /**
     * Same escaped text as `lambda$_977692639`, but a separate instance. A change to one does not
     * reach the other.
     */
    val `lambda$_1508913809`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u043e\u0431\u044b\u0442\u0438\u0435")
    }

    val `lambda$2096221997`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0441\u0442\u0430\u0432\u0438\u0442\u044c")
    }

    /**
     * Same receiverless type as the other plain () -> Unit entries, so it cannot be passed as
     * button-style RowScope content.
     */
    val `lambda$949224019`: @Composable () -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u043e\u0431\u044b\u0442\u0438\u0435?")
    }

    /**
     * Like `lambda$949224019` before it and the next two entries, this takes no receiver, which
     * fits plain slots such as a dialog body or a text field label.
     */
    val `lambda$604308274`: @Composable () -> Unit = {
        Text("\u0417\u0430\u043f\u0438\u0441\u044c \u043f\u0440\u0435\u043a\u0440\u0430\u0442\u0438\u0442\u0441\u044f, \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0438 \u043f\u043e\u043b\u0443\u0447\u0430\u0442 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435. \u0418\u0441\u0442\u043e\u0440\u0438\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u0441\u044f.")
    }

    val `lambda$700776492`: @Composable () -> Unit = {
        Text("\u0427\u0430\u0441\u043e\u0432\u043e\u0439 \u043f\u043e\u044f\u0441, \u043d\u0430\u043f\u0440\u0438\u043c\u0435\u0440 Europe/Moscow")
    }

    val `lambda$_743511943`: @Composable () -> Unit = {
        Text("\u0418\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440 \u0434\u0440\u0443\u0433\u043e\u0433\u043e \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e\u0433\u043e \u043e\u0431\u044a\u0435\u043a\u0442\u0430")
    }

    val `lambda$_48864936`: @Composable () -> Unit = {
        Text("\u0427\u0438\u0441\u043b\u043e \u043c\u0435\u0441\u0442, \u043f\u0443\u0441\u0442\u043e \u2014 \u0431\u0435\u0437 \u043b\u0438\u043c\u0438\u0442\u0430")
    }

    /**
     * The last two entries return to the RowScope receiver used for button-style content.
     */
    val `lambda$1307756970`: @Composable RowScope.() -> Unit = {
        Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0441\u043e\u0431\u044b\u0442\u0438\u0435")
    }

    val `lambda$_906973237`: @Composable RowScope.() -> Unit = {
        Text("\u0423\u0431\u0440\u0430\u0442\u044c \u0441\u0440\u043e\u043a")
    }
}
