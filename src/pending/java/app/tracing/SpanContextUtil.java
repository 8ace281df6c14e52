package app.tracing;

import app.trace.BlankSpan;
import app.trace.Span;

import app.task.TaskContext;

import app.util.ContextKeys;

/** Utilities for getting an existing {@code Span} from an {@link TaskContext}. */
public final class SpanContextUtil {

  @Deprecated
  public static final TaskContext.Key<Span> SPAN_KEY = TaskContext.key("opencensus-trace-span-key");

  /**
   * Returns the {@code Span} from the provided {@code context}.
   *
   * @param context the {@code context} from which the {@code Span} will be fetched.
   * @return the {@code Span} associated with the {@code context}, or {@link BlankSpan} if not
   *     available.
   */
  public static Span getSpan(TaskContext context) {
    // The context goes through ContextKeys.get before the key lookup; the same wrapping is used in
    // withSpan.
    Span span = SPAN_KEY.get(ContextKeys.get(context, "context"));

    // Never returns null; a missing span becomes BlankSpan.INSTANCE.
    return (span == null) ? BlankSpan.INSTANCE : span;
  }

  /**
   * Returns the provided {@code context} with the given {@code span} set as the current {@code
   * Span}. This {@code Span} can then be retrieved with {@link #getSpan(TaskContext)}.
   *
   * @param context the {@code context} to which the {@code span} will be set.
   * @param span the {@code span} to set.
   * @return the provided {@code context} with the given {@code span} set.
   */
  public static TaskContext withSpan(TaskContext context, Span span) {
    // Returns a derived context; whether the original is changed depends on TaskContext.with.
    return ContextKeys.get(context, "context").with(SPAN_KEY, span);
  }
}
