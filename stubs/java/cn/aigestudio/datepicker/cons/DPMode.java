// Stand-in for cn.aigestudio's DatePicker library: the picker's selection mode.
package cn.aigestudio.datepicker.cons;

public enum DPMode {
    SINGLE
}
