package app.perplexity.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances for the chat route, each wrapping a compiled lambda body under a fixed key.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ChatRouteKt` {
    /**
     * The first argument is the group key Compose uses to identify this lambda's content. Changing
     * it makes the runtime treat the content as new, so anything remembered inside it is dropped.
     * Keep each key unique among these instances so their groups stay distinguishable.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1718882614,
        false,
        `ComposableSingletons$ChatRouteKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Every instance is built once, on first access to this object, and shared by all callers, so
     * no body may keep per-call state outside what it remembers in composition.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1573845305,
        false,
        `ComposableSingletons$ChatRouteKt$12`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -913727778,
        false,
        `ComposableSingletons$ChatRouteKt$23`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1435551609,
        false,
        `ComposableSingletons$ChatRouteKt$26`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1047848486,
        false,
        `ComposableSingletons$ChatRouteKt$27`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -407064994,
        false,
        `ComposableSingletons$ChatRouteKt$28`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2069859436,
        false,
        `ComposableSingletons$ChatRouteKt$29`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1058019056,
        false,
        `ComposableSingletons$ChatRouteKt$30`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Lazy list item content takes LazyItemScope as its receiver, so it has three parameters
     * instead of two. The declared type must match the scope the caller supplies, or the call
     * fails at run time.
     */
    internal val lambda_9: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        2140522768,
        false,
        `ComposableSingletons$ChatRouteKt$31`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Row content takes RowScope as its receiver, so the body can use row-only modifiers such as
     * weight. It must only be passed where a Row supplies that scope.
     */
    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -944713602,
        false,
        `ComposableSingletons$ChatRouteKt$2`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
        628500958,
        false,
        `ComposableSingletons$ChatRouteKt$3`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_12: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -644999121,
        false,
        `ComposableSingletons$ChatRouteKt$4`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_13: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -1606624336,
        false,
        `ComposableSingletons$ChatRouteKt$5`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_14: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1726717745,
        false,
        `ComposableSingletons$ChatRouteKt$6`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_15: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        765092530,
        false,
        `ComposableSingletons$ChatRouteKt$7`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1457498988,
        false,
        `ComposableSingletons$ChatRouteKt$8`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_17: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -1317423619,
        false,
        `ComposableSingletons$ChatRouteKt$9`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_18: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -388862220,
        false,
        `ComposableSingletons$ChatRouteKt$10`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_19: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1083416373,
        false,
        `ComposableSingletons$ChatRouteKt$11`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_20: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -266993737,
        false,
        `ComposableSingletons$ChatRouteKt$13`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_21: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -1617403847,
        false,
        `ComposableSingletons$ChatRouteKt$14`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_22: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -145125254,
        false,
        `ComposableSingletons$ChatRouteKt$15`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_23: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1327153339,
        false,
        `ComposableSingletons$ChatRouteKt$16`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_24: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -1495535364,
        false,
        `ComposableSingletons$ChatRouteKt$17`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_25: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -1445559049,
        false,
        `ComposableSingletons$ChatRouteKt$18`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_26: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1331749400,
        false,
        `ComposableSingletons$ChatRouteKt$19`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_27: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1274193232,
        false,
        `ComposableSingletons$ChatRouteKt$20`.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * This is another RowScope body, with the same receiver rule as the earlier row instance.
     */
    internal val lambda_28: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1400970472,
        false,
        `ComposableSingletons$ChatRouteKt$21`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_29: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -912923366,
        false,
        `ComposableSingletons$ChatRouteKt$22`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is a plain composable with no receiver, like the first instances. It takes only the
     * Composer and the change flags.
     */
    internal val lambda_30: Function2<Composer, Int, Unit> = composableLambdaInstance(
        919819935,
        false,
        `ComposableSingletons$ChatRouteKt$24`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1577265511,
        false,
        `ComposableSingletons$ChatRouteKt$25`.INSTANCE
    ) as Function2<Composer, Int, Unit>
}
