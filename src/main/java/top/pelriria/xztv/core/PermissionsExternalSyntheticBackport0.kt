package top.pelriria.xztv.core
