package mellevex.filters;

/** The filter of a person name: a choice of names beside a name search (Last^First, wildcards). */
public class IMFilterPersonName extends IMFilterSearchSelect
{
}
