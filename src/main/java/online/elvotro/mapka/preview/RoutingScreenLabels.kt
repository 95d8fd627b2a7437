/*
 * Holds fixed pieces of Compose UI as composable lambdas kept in vals of a single object, so each
 * one is built once, when the object is first accessed, and every caller reuses that same
 * instance. Most draw one Text with a hard-coded string and the ambient text style; one draws an
 * empty Spacer, and one draws a Text in the theme's small body style. The receiver type of each
 * lambda decides which slots accept it: RowScope ones go where row-scoped content is expected,
 * receiver-less ones into plain composable slots, and the LazyItemScope one into a lazy list item.
 * No state is kept, and call order does not matter.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared static composable contents (button labels, titles, captions) of the routing screen.
internal object RoutingScreenLabels {
  /**
   * The RowScope receiver is not used in the body. It only makes the type match content slots
   * declared as RowScope.() -> Unit, such as Material3 Button content. Text gets no style here, so
   * it takes whatever the surrounding slot provides through LocalTextStyle.
   */
  internal val `lambda$1451523560`: @Composable RowScope.() -> Unit = {
    Text("\u0412\u044b\u043a\u043b\u044e\u0447\u0438\u0442\u044c")
  }

  internal val `lambda$2085835931`: @Composable RowScope.() -> Unit = {
    Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435")
  }

  internal val `lambda$16429347`: @Composable RowScope.() -> Unit = {
    Text("\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c")
  }

  internal val `lambda$-413228959`: @Composable RowScope.() -> Unit = {
    Text("\u041d\u0435 \u0441\u0435\u0439\u0447\u0430\u0441")
  }

  internal val `lambda$1078821639`: @Composable () -> Unit = {
    Text("\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u043f\u043e\u0437\u0438\u0446\u0438\u044e \u0434\u043b\u044f \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430?")
  }

  /**
   * The whole paragraph is one string in one Text. Text wraps by default, so where its lines break
   * depends on the width the slot gives it. Any change to the wording means editing this escaped
   * literal directly.
   */
  internal val `lambda$863992486`: @Composable () -> Unit = {
    Text("Mapk \u0441\u043c\u043e\u0436\u0435\u0442 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0441\u0432\u0435\u0436\u0443\u044e \u043f\u043e\u0437\u0438\u0446\u0438\u044e \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u0434\u043b\u044f \u043d\u0430\u0447\u0430\u043b\u0430 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430. \u041f\u043e \u0432\u0430\u0448\u0435\u043c\u0443 \u043d\u0430\u0436\u0430\u0442\u0438\u044e \u00ab\u041f\u043e\u0441\u0442\u0440\u043e\u0438\u0442\u044c\u00bb \u043e\u043d\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u0441\u044f \u0442\u043e\u043b\u044c\u043a\u043e \u043d\u0430\u0448\u0435\u043c\u0443 \u0441\u0435\u0440\u0432\u0435\u0440\u0443. \u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043f\u0440\u0438 \u043f\u0435\u0440\u0435\u0441\u0442\u0440\u043e\u0435\u043d\u0438\u0438 \u0432\u043a\u043b\u044e\u0447\u0430\u0435\u0442\u0441\u044f \u043e\u0442\u0434\u0435\u043b\u044c\u043d\u044b\u043c \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435\u043c. \u0424\u043e\u043d\u043e\u0432\u043e\u0435 \u0441\u043e\u043f\u0440\u043e\u0432\u043e\u0436\u0434\u0435\u043d\u0438\u0435, \u0442\u0440\u0430\u043d\u0441\u043b\u044f\u0446\u0438\u044f \u0438 \u0437\u0430\u043f\u0438\u0441\u044c \u043f\u0443\u0442\u0438 \u044d\u0442\u0438\u043c \u043d\u0435 \u0432\u043a\u043b\u044e\u0447\u0430\u044e\u0442\u0441\u044f. \u0420\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u0435\u0442 \u0434\u043b\u044f \u0442\u0435\u043a\u0443\u0449\u0435\u0433\u043e \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430 \u043d\u0430 \u044d\u0442\u043e\u043c \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435; \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0443\u0434\u0430\u043b\u0438\u0442 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u0441 \u0432\u0430\u0448\u0435\u0439 \u043f\u043e\u0437\u0438\u0446\u0438\u0435\u0439 \u0438 \u043e\u0442\u043c\u0435\u043d\u0438\u0442 \u043d\u0435\u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043d\u043d\u044b\u0439 \u0437\u0430\u043f\u0440\u043e\u0441.")
  }

  /**
   * Draws no content. Modifier.size(32.dp, 4.dp) sets the width to 32 dp and the height to 4 dp,
   * so this lambda only reserves a fixed 32 by 4 dp area in whatever slot receives it.
   */
  internal val `lambda$1147633547`: @Composable () -> Unit = {
    Spacer(Modifier.size(32.dp, 4.dp))
  }

  internal val `lambda$-1425723559`: @Composable RowScope.() -> Unit = {
    Text("\u0421\u0442\u043e\u043f")
  }

  internal val `lambda$-75454410`: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c")
  }

  internal val `lambda$-690792211`: @Composable RowScope.() -> Unit = {
    Text("\u041a\u0430\u0440\u0442\u043e\u0447\u043a\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u043e\u0433\u043e \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430")
  }

  internal val `lambda$-1013751608`: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
  }

  internal val `lambda$-1808431742`: @Composable RowScope.() -> Unit = {
    Text("\u0410 \u00b7 \u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0441\u0442\u0430\u0440\u0442")
  }

  internal val `lambda$-69122503`: @Composable RowScope.() -> Unit = {
    Text("\u0411 \u00b7 \u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0444\u0438\u043d\u0438\u0448")
  }

  internal val `lambda$888088175`: @Composable RowScope.() -> Unit = {
    Text("\u041c\u043e\u044f \u043f\u043e\u0437\u0438\u0446\u0438\u044f \u2192 \u0410")
  }

  internal val `lambda$1227634214`: @Composable RowScope.() -> Unit = {
    Text("\u0410 \u21c4 \u0411")
  }

  internal val `lambda$2045529575`: @Composable RowScope.() -> Unit = {
    Text("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438")
  }

  /**
   * This lambda and the next two share the same receiver-less type, so any of them can fill the
   * same plain composable slot.
   */
  internal val `lambda$-1706129952`: @Composable () -> Unit = {
    Text("\u041f\u0435\u0448\u043a\u043e\u043c")
  }

  internal val `lambda$543190359`: @Composable () -> Unit = {
    Text("\u0412\u0435\u043b\u043e\u0441\u0438\u043f\u0435\u0434")
  }

  internal val `lambda$561617112`: @Composable () -> Unit = {
    Text("\u0410\u0432\u0442\u043e\u043c\u043e\u0431\u0438\u043b\u044c")
  }

  internal val `lambda$151807609`: @Composable RowScope.() -> Unit = {
    Text("\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u0442\u044c \u043f\u043e\u0440\u044f\u0434\u043e\u043a")
  }

  internal val `lambda$-1479170092`: @Composable RowScope.() -> Unit = {
    Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c")
  }

  internal val `lambda$878787659`: @Composable RowScope.() -> Unit = {
    Text("\u0412\u0435\u0441\u044c \u043f\u0443\u0442\u044c")
  }

  internal val `lambda$793978188`: @Composable RowScope.() -> Unit = {
    Text("\u0428\u0430\u0433\u0438")
  }

  internal val `lambda$-2067570933`: @Composable RowScope.() -> Unit = {
    Text("\u0413\u043e\u0442\u043e\u0432\u043e")
  }

  internal val `lambda$1613954471`: @Composable () -> Unit = {
    Text("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430")
  }

  /**
   * The LazyItemScope receiver makes this usable as the content of a LazyColumn or LazyRow item
   * block. Unlike the other Text lambdas, it sets style explicitly to
   * MaterialTheme.typography.bodySmall, read from the current theme during composition. As a
   * result, it ignores any LocalTextStyle provided by the enclosing slot.
   */
  internal val `lambda$-655035642`: @Composable LazyItemScope.() -> Unit = {
    Text(
      "\u00a9 OpenStreetMap contributors \u00b7 \u0420\u0430\u0441\u0447\u0451\u0442 \u0431\u0435\u0437 \u0442\u0435\u043a\u0443\u0449\u0438\u0445 \u043f\u0440\u043e\u0431\u043e\u043a",
      style = MaterialTheme.typography.bodySmall
    )
  }
}
